package com.zenvatra.models.extensions;

/**
 * Severity that prefixes an error message.
 */
public enum Severity {
    ERROR
}
