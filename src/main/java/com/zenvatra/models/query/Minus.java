package com.zenvatra.models.query;

import com.zenvatra.graphql.parser.argument.optimization.FilterExpressionOptimization;
import com.zenvatra.graphql.parser.argument.optimization.OptimizationContext;

/**
 * A MINUS over its terms: the solutions matching them are removed.
 */
public class Minus extends Expression {

    public Minus() {
        super("MINUS");
    }

    @Override
    public TraversalControl accept(FilterExpressionOptimization optimization, OptimizationContext context) {
        return optimization.visit(this, context);
    }
}
