package com.zenvatra.soaas.common;

/**
 * Name conversions between the schema model and GraphQL.
 */
public final class StringManipulation {

    private StringManipulation() {
    }

    /**
     * A short IRI as a GraphQL name: "voc:Person" gives "voc_Person"; null stays null.
     */
    public static String toGraphQlModelName(String id) {
        return id == null ? null : id.replace(':', '_');
    }
}
