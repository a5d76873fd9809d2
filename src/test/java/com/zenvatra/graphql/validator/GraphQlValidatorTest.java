/*
 * Checks GraphQlValidator against a small schema whose person field takes a where input with an
 * Int age. A valid query yields a parsed document. A wrongly typed argument gets a message that
 * quotes its value as written. Syntax errors and unknown fields make the result invalid.
 */
package com.zenvatra.graphql.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvatra.example.Example;

import graphql.ErrorType;
import graphql.GraphQLError;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Validating query strings through GraphQlValidator. */
class GraphQlValidatorTest {

    private final GraphQlValidator validator = new GraphQlValidator(Example.graphQlSchema(
            "type Query { person(where: Person_Where): Int } input Person_Where { age: Int }"));

    @Test
    void validQueryGivesDocument() {
        ValidatedQuery result = validator.validateQuery("{ person(where: {age: 3}) }");
        assertTrue(result.isValid());
        assertNotNull(result.getParsedQuery());
    }

    @Test
    void argumentErrorShowsValueAsWritten() {
        // the rule's own error, besides the library's longer one
        List<String> errors = validator.validateQuery("{ person(where: {age: {EQ: \"x\"}}) }").getErrors()
                .stream().map(GraphQLError::getMessage).toList();
        // Checked with contains because the library's own, longer error is in the same list; the
        // full list is the failure message.
        assertTrue(errors.contains("ERROR: Argument 'where.age' with value '{EQ: \"x\"}' is not a valid 'Int' @ 'person'"),
                errors.toString());
    }

    @Test
    void syntaxAndSchemaErrors() {
        ValidatedQuery syntax = validator.validateQuery("{ person ");
        assertEquals(ErrorType.InvalidSyntax, syntax.getErrors().get(0).getErrorType());
        // A syntax error leaves no parsed document.
        assertNull(syntax.getParsedQuery());
        ValidatedQuery schema = validator.validateQuery("{ nope }");
        assertFalse(schema.isValid());
        // An unknown field fails schema validation, and the first message names that field in
        // quotes.
        assertTrue(schema.getErrors().get(0).getMessage().contains("'nope'"));
    }
}
