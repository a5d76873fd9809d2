package com.zenvatra.graphql.validator;

import graphql.GraphQLError;
import graphql.language.Document;

import java.util.ArrayList;
import java.util.List;

/**
 * A parsed query document together with the errors its validation found.
 */
public class ValidatedQuery {
    private final Document parsedQuery;
    private List<GraphQLError> errors = new ArrayList<>();

    /**
     * A query that could not be parsed: it has no document.
     */
    public ValidatedQuery() {
        this(null);
    }

    public ValidatedQuery(Document parsedQuery) {
        this.parsedQuery = parsedQuery;
    }

    public Document getParsedQuery() {
        return parsedQuery;
    }

    /**
     * The live, mutable list of errors.
     */
    public List<GraphQLError> getErrors() {
        return errors;
    }

    public void setErrors(List<GraphQLError> errors) {
        this.errors = errors;
    }

    public ValidatedQuery addError(GraphQLError error) {
        errors.add(error);
        return this;
    }

    public boolean isValid() {
        return errors.isEmpty();
    }
}
