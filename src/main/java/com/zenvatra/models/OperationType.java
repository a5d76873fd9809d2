package com.zenvatra.models;

/**
 * The kind of request an operation's arguments are converted for.
 */
public enum OperationType {
    QUERY, CREATE, UPDATE
}
