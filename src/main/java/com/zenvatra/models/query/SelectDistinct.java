/*
 * Marks a group of filter terms as a distinct sub-select. accept hands the node to the
 * optimization's visit overload for SelectDistinct and returns the TraversalControl that visit
 * gives back.
 */
package com.zenvatra.models.query;

import com.zenvatra.graphql.parser.argument.optimization.FilterExpressionOptimization;
import com.zenvatra.graphql.parser.argument.optimization.OptimizationContext;

/**
 * Its terms evaluated as a distinct sub-select.
 */
public class SelectDistinct extends Expression {

    public SelectDistinct() {
        super("SELECT_DISTINCT");
    }

    @Override
    public TraversalControl accept(FilterExpressionOptimization optimization, OptimizationContext context) {
        return optimization.visit(this, context);
    }
}
