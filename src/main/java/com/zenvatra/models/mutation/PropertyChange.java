package com.zenvatra.models.mutation;

import com.zenvatra.models.query.ExpressionValue;
import com.zenvatra.models.query.SourceLocation;

import java.util.List;

/**
 * One change of a property within a {@link Change}: the values to add (or to set, when replacing),
 * the value or id a patch applies to, and the condition selecting the values concerned.
 */
public class PropertyChange {
    private final String name;
    private final List<Object> values;
    private final boolean replace;
    private final Object patch;
    private final ExpressionValue<?> where;
    private final List<SourceLocation> locations;

    /**
     * @param values    the converted values, a mutable list
     * @param locations where in the request the change was given, a mutable list
     */
    PropertyChange(String name, List<Object> values, boolean replace, Object patch, ExpressionValue<?> where,
            List<SourceLocation> locations) {
        this.name = name;
        this.values = values;
        this.replace = replace;
        this.patch = patch;
        this.where = where;
        this.locations = locations;
    }

    /**
     * The property as the request names it, e.g. "name" or "voc_name".
     */
    public String getName() {
        return name;
    }

    /**
     * The values, converted to their scalar's Java type; ids for object properties.
     */
    public List<Object> getValues() {
        return values;
    }

    /**
     * True when the values replace all current values of the property (none: delete them all).
     */
    public boolean isReplace() {
        return replace;
    }

    public Object getPatch() {
        return patch;
    }

    public ExpressionValue<?> getWhere() {
        return where;
    }

    public List<SourceLocation> getLocations() {
        return locations;
    }

    @Override
    public String toString() {
        return name + (replace ? "=" : "+=") + values + (patch == null ? "" : " patch " + patch)
                + (where == null ? "" : " where " + where);
    }
}
