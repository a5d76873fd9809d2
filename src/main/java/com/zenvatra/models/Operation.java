package com.zenvatra.models;

/**
 * The root of a request's selection tree: one top-level field of a query or mutation.
 */
public interface Operation extends Selectable {

    SomlSchema getSchema();
}
