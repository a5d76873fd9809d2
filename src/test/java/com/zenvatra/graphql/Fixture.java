package com.zenvatra.graphql;

import com.zenvatra.example.Example;
import com.zenvatra.graphql.parser.GraphQlQueryParser;
import com.zenvatra.models.Operation;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.query.Variables;

import java.util.List;
import java.util.Map;

/**
 * The example's schemas and parser, shared by the tests.
 */
public final class Fixture {

    private Fixture() {
    }

    /**
     * A parser over the example's schemas, extended by the given SDL, with the five post-processors.
     */
    public static GraphQlQueryParser parser(SomlSchema schema, String extraSdl) {
        return Example.parser(Example.graphQlSchema(Example.SDL + extraSdl), schema);
    }

    public static List<Operation> parse(String query) {
        return parse(query, Map.of());
    }

    public static List<Operation> parse(String query, Map<String, Object> variables) {
        return parser(Example.schema(), "").parse(query, null, new Variables(variables), null, null);
    }

    /**
     * The single operation of the query.
     */
    public static Operation parseOne(String query, Map<String, Object> variables) {
        List<Operation> operations = parse(query, variables);
        return operations.get(0);
    }
}
