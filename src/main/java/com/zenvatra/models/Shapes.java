package com.zenvatra.models;

import java.util.LinkedHashMap;

/**
 * The object shapes of a schema by id.
 */
public class Shapes extends LinkedHashMap<String, Shape> {
    private final SomlSchema containedIn;

    public Shapes(SomlSchema containedIn) {
        this.containedIn = containedIn;
    }

    public SomlSchema getContainedIn() {
        return containedIn;
    }
}
