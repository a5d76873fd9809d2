package com.zenvatra.graphql.parser.argument;

import com.zenvatra.models.Shape;

import java.util.Map;

/**
 * Rewrites a filter map, in place, before it is converted into an expression.
 */
public interface ExpressionPreProcessor {

    /**
     * @param filters    a mutable copy of one filter map
     * @param parentType the shape the filter applies to
     */
    void preProcess(Map<String, Object> filters, Shape parentType);
}
