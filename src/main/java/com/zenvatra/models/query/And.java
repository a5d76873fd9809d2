package com.zenvatra.models.query;

import com.zenvatra.graphql.parser.argument.optimization.FilterExpressionOptimization;
import com.zenvatra.graphql.parser.argument.optimization.OptimizationContext;

/**
 * All of its terms must hold (the "AND" list of a filter).
 */
public class And extends Expression {

    public And() {
        super("AND");
    }

    @Override
    public TraversalControl accept(FilterExpressionOptimization optimization, OptimizationContext context) {
        return optimization.visit(this, context);
    }
}
