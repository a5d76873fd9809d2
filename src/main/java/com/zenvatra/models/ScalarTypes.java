/*
 * Keeps a registry of scalar types by name, seeded with the built-in types, of which only the two
 * lang-string variants accept a language tag.
 */
package com.zenvatra.models;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The scalar types a schema knows, by name.
 */
public class ScalarTypes {
    private final Map<String, ScalarType> types = new LinkedHashMap<>();

    public ScalarTypes() {
        for (String name : new String[] {"string", "boolean", "int", "integer", "long", "decimal", "double", "float",
                "date", "dateTime", "literal"}) {
            add(new ScalarType(name, false));
        }
        add(new ScalarType("langString", true));
        add(new ScalarType("stringOrLangString", true));
    }

    public ScalarTypes add(ScalarType type) {
        // A type whose name is already present replaces the earlier one but keeps that name's
        // first insertion position in the LinkedHashMap.
        types.put(type.getName(), type);
        return this;
    }

    /**
     * Null for an unknown or null name.
     */
    public ScalarType get(String name) {
        return name == null ? null : types.get(name);
    }
}
