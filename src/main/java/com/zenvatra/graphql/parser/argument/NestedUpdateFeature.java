package com.zenvatra.graphql.parser.argument;

/**
 * Experimental feature: whether an update mutation may create nested objects (entries with
 * neither "patch" nor "where"). Off by default.
 */
public class NestedUpdateFeature {

    private boolean nestedCreateEnabled;

    public boolean isNestedCreateEnabled() {
        return nestedCreateEnabled;
    }

    public void setNestedCreateEnabled(boolean nestedCreateEnabled) {
        this.nestedCreateEnabled = nestedCreateEnabled;
    }
}
