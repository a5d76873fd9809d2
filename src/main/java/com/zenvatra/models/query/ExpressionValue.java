package com.zenvatra.models.query;

import com.zenvatra.graphql.parser.argument.optimization.FilterExpressionOptimization;
import com.zenvatra.graphql.parser.argument.optimization.OptimizationContext;

/**
 * A node of a filter expression tree: a literal {@link Value}, a comparison {@link ExpressionTerm},
 * a property step {@link Node} or a group of terms {@link Expression}.
 *
 * @param <T> the type of the value held by the node
 */
public interface ExpressionValue<T> {

    T getValue();

    /**
     * Calls the {@code visit} overload of the optimization that matches this node's kind. Only the
     * dispatch happens here: the optimizer walks the tree itself.
     */
    TraversalControl accept(FilterExpressionOptimization optimization, OptimizationContext context);
}
