package com.zenvatra.models.query;

import com.zenvatra.graphql.parser.argument.optimization.FilterExpressionOptimization;
import com.zenvatra.graphql.parser.argument.optimization.OptimizationContext;

/**
 * A list of terms that must all hold (an implicit AND): a filter map and a node's conditions.
 */
public class ExpressionCollection extends Expression {

    public ExpressionCollection() {
        super("COLLECTION");
    }

    @Override
    public TraversalControl accept(FilterExpressionOptimization optimization, OptimizationContext context) {
        return optimization.visit(this, context);
    }
}
