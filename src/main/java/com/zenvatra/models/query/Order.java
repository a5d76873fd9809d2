package com.zenvatra.models.query;

import java.util.ArrayList;
import java.util.List;

/**
 * One entry of an "orderBy" argument: {@code {address: {city: DESC}}} gives the chain ["address"],
 * the property "city", descending, and the raw value "DESC".
 */
public class Order {
    private final List<String> objectReferenceChain;
    private final String property;
    private final boolean ascending;
    private final String rawValue;

    /**
     * @param objectReferenceChain the object properties leading to the ordered property, kept as given
     * @param property             the ordered property, may be null
     * @param ascending            false for DESC
     * @param rawValue             the text of the leaf value, e.g. "DESC" or a language filter, may be null
     */
    public Order(List<String> objectReferenceChain, String property, boolean ascending, String rawValue) {
        this.objectReferenceChain = objectReferenceChain == null ? new ArrayList<>() : objectReferenceChain;
        this.property = property;
        this.ascending = ascending;
        this.rawValue = rawValue;
    }

    public List<String> getObjectReferenceChain() {
        return objectReferenceChain;
    }

    public String getProperty() {
        return property;
    }

    public boolean isAscending() {
        return ascending;
    }

    public String getRawValue() {
        return rawValue;
    }

    /**
     * A new list: the reference chain followed by the property, when there is one.
     */
    public List<String> getOrderPath() {
        List<String> path = new ArrayList<>(objectReferenceChain);
        if (property != null) {
            path.add(property);
        }
        return path;
    }

    @Override
    public String toString() {
        return getOrderPath() + (ascending ? " ASC" : " DESC") + (rawValue == null ? "" : " '" + rawValue + "'");
    }
}
