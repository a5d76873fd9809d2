package com.zenvatra.models;

/**
 * A scalar range of a property, such as "string", "int" or "langString".
 */
public class ScalarType {
    private final String name;
    private final boolean langStringSupported;

    public ScalarType(String name, boolean langStringSupported) {
        this.name = name;
        this.langStringSupported = langStringSupported;
    }

    public String getName() {
        return name;
    }

    public boolean is(String typeName) {
        return name.equals(typeName);
    }

    /**
     * True when values of this type may carry a language tag.
     */
    public boolean isLangStringSupported() {
        return langStringSupported;
    }
}
