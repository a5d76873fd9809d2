package com.zenvatra.models.templates;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One argument key of a template: its type ("sparql", "condition" or a scalar name), its default
 * value and, for map values, the arguments of its entries.
 */
public class TemplateArgs {
    private final String type;
    private final Object defaultValue;
    private final Map<String, TemplateArgs> argsMap = new LinkedHashMap<>();

    public TemplateArgs(String type, Object defaultValue) {
        this.type = type;
        this.defaultValue = defaultValue;
    }

    public String getType() {
        return type;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public Map<String, TemplateArgs> getArgsMap() {
        return argsMap;
    }
}
