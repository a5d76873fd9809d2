package com.zenvatra.models.query;

import com.zenvatra.graphql.parser.argument.optimization.FilterExpressionOptimization;
import com.zenvatra.graphql.parser.argument.optimization.OptimizationContext;

/**
 * A FILTER EXISTS over its terms: a condition on the values of an object property.
 */
public class Exists extends Expression {

    public Exists() {
        super("EXISTS");
    }

    @Override
    public TraversalControl accept(FilterExpressionOptimization optimization, OptimizationContext context) {
        return optimization.visit(this, context);
    }
}
