/*
 * Checks how GraphQlQueryParser turns request text, or an already parsed document, into Operation
 * objects over the example schemas from Fixture. The tests cover where, orderBy and plain
 * arguments from literals and variables, and selections flattened from inline and named fragments.
 * They also cover @skip and @include, picking one of several operations by name, and error
 * reporting. Failures come back as UnknownOperationException when no operation can be picked, and
 * as InvalidOperationException carrying the GraphQL errors.
 */
package com.zenvatra.graphql.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvatra.example.Example;
import com.zenvatra.graphql.Fixture;
import com.zenvatra.graphql.parser.exceptions.InvalidOperationException;
import com.zenvatra.models.Operation;
import com.zenvatra.models.Selectable;
import com.zenvatra.models.query.Arguments;
import com.zenvatra.models.query.Expression;
import com.zenvatra.models.query.ExpressionTerm;
import com.zenvatra.models.query.Order;
import com.zenvatra.models.query.Value;
import com.zenvatra.models.query.Variables;

import graphql.execution.UnknownOperationException;
import graphql.parser.Parser;

import java.math.BigInteger;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Parsing requests into operations through GraphQlQueryParser. */
class GraphQlQueryParserTest {

    /**
     * Uses empty variables and a null endpoint builder and security context, so only the query and
     * the operation name vary.
     */
    private static List<Operation> parse(Object query, String operationName) {
        return Fixture.parser(Example.schema(), "").parse(query, operationName, new Variables(), null, null);
    }

    @Test
    void parsesFieldsFragmentsAndArguments() {
        // $w gets its value only from its default and $n only from the variables map, so both
        // sources of argument values are exercised.
        Operation op = Fixture.parseOne("query($w: Person_Where = {age: {GT: 30}}, $n: Int) {"
                + " p: person(where: $w, orderBy: {age: DESC}, lang: \"en\", limit: $n) {"
                + " __typename n: name { value } ... on Person { age } ...F } }"
                + " fragment F on Person { friends { id } }", Map.of("n", 5));
        assertEquals("Person", op.getType());
        assertEquals("p", op.getAlias());
        Arguments args = op.getArguments();
        // The where tree nests one level per input object: the term age holds an expression whose
        // first term is GT, and the integer literal 30 arrives as a BigInteger.
        ExpressionTerm age = ((Expression) (Object) args.getWhere().get()).getTerms().get(0);
        ExpressionTerm gt = ((Expression) age.getValue()).getTerms().get(0);
        assertEquals(List.of("age", "GT", BigInteger.valueOf(30)), List.of(age.getName(), gt.getName(),
                ((Value<?>) gt.getValue()).getValue()));
        Order order = args.getOrder().get().get(0);
        assertEquals("age", order.getProperty());
        assertFalse(order.isAscending());
        assertEquals("en", args.get("lang"));
        assertEquals(5, args.get("limit"));

        List<Selectable> fields = op.getSelections();
        // Fields from fragments follow the direct fields in one list, the alias prints as n:name,
        // and isInFragment tells the two kinds apart.
        assertEquals("[__typename, n:name, age, friends]", fields.toString());
        assertEquals(List.of(false, false, true, true), fields.stream().map(Selectable::isInFragment).toList());
        assertEquals("Literal", fields.get(1).getType());
        assertEquals("string", fields.get(1).getSelections().get(0).getType());
        assertEquals("Person", fields.get(3).getType());
        assertEquals("[id]", fields.get(3).getSelections().toString());
    }

    @Test
    void skipAndIncludeLeaveSelectionsOut() {
        Operation op = Fixture.parseOne("query($s: Boolean!) { person { id name @skip(if: $s) { value }"
                + " age @include(if: false) ... on Person @skip(if: true) { friends { id } } ...F @include(if: $s) } }"
                + " fragment F on Person { friends { id } }", Map.of("s", true));
        // With $s true, name and the inline fragment are skipped and age is excluded by a literal
        // false, while fragment F stays and brings in friends.
        assertEquals("[id, friends]", op.getSelections().toString());
    }

    @Test
    void operationNamePicksOne() {
        String query = "query A { person { id } } query B { agent { id } }";
        assertEquals("agent", parse(query, "B").get(0).getName());
        // With two operations defined, a null name cannot pick one, and an unknown name fails the
        // same way.
        assertThrows(UnknownOperationException.class, () -> parse(query, null));
        assertThrows(UnknownOperationException.class, () -> parse(query, "C"));
    }

    @Test
    void invalidQueryReportsValidatorErrors() {
        InvalidOperationException e = assertThrows(InvalidOperationException.class, () -> parse("{ person { nope } }", null));
        assertTrue(e.getErrors().get(0).getMessage().contains("'nope'"));
    }

    @Test
    void failingFieldsReportedTogether() {
        // Both top-level fields use unknown where keys, and the exception holds one error for
        // each, with the second one belonging to agent.
        InvalidOperationException e = assertThrows(InvalidOperationException.class, () -> parse(new Parser()
                .parseDocument("{ person(where: {bogus: 1}) { id } agent(where: {zzz: 1}) { id } }"), null));
        assertEquals(2, e.getErrors().size());
        assertTrue(e.getErrors().get(1).getMessage().contains("zzz"));
    }
}
