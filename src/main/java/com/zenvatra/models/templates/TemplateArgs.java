package com.zenvatra.models.templates;

import com.zenvatra.soaas.common.ObjectsUtil;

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

    /**
     * A fresh copy of the default's maps and lists on each call, so a caller may convert it in place.
     */
    public Object getDefaultValue() {
        return ObjectsUtil.deepCopy(defaultValue);
    }

    public Map<String, TemplateArgs> getArgsMap() {
        return argsMap;
    }
}
