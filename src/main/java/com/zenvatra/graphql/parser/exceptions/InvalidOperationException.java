package com.zenvatra.graphql.parser.exceptions;

import graphql.GraphQLError;

import java.util.List;

/**
 * Thrown when a request cannot be turned into operations. Carries the GraphQL errors to report
 * to the client.
 */
public class InvalidOperationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final transient List<GraphQLError> errors;

    public InvalidOperationException(String message, List<GraphQLError> errors) {
        super(message);
        this.errors = errors;
    }

    public List<GraphQLError> getErrors() {
        return errors;
    }
}
