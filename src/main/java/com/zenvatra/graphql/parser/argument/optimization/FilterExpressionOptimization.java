package com.zenvatra.graphql.parser.argument.optimization;

import com.zenvatra.models.OperationType;
import com.zenvatra.models.query.And;
import com.zenvatra.models.query.Exists;
import com.zenvatra.models.query.ExpressionCollection;
import com.zenvatra.models.query.ExpressionTerm;
import com.zenvatra.models.query.Minus;
import com.zenvatra.models.query.Node;
import com.zenvatra.models.query.Not;
import com.zenvatra.models.query.Or;
import com.zenvatra.models.query.SelectDistinct;
import com.zenvatra.models.query.TraversalControl;
import com.zenvatra.models.query.Value;

import java.util.List;

/**
 * One rewrite rule over a filter expression tree, applied by {@link FilterExpressionOptimizer}. Each
 * node kind calls its own {@code visit} overload; a visit edits the tree through the
 * {@link OptimizationContext} (replace or remove the current node) and tells the optimizer how to go on.
 */
public interface FilterExpressionOptimization {

    /**
     * @return the operation types this optimization is not applied to
     */
    List<OperationType> getExcludedOperations();

    TraversalControl visit(Node<?> node, OptimizationContext context);

    TraversalControl visit(Not not, OptimizationContext context);

    TraversalControl visit(And and, OptimizationContext context);

    TraversalControl visit(Or or, OptimizationContext context);

    TraversalControl visit(Exists exists, OptimizationContext context);

    TraversalControl visit(Minus minus, OptimizationContext context);

    TraversalControl visit(SelectDistinct selectDistinct, OptimizationContext context);

    TraversalControl visit(ExpressionCollection collection, OptimizationContext context);

    TraversalControl visit(ExpressionTerm term, OptimizationContext context);

    TraversalControl visit(Value<?> value, OptimizationContext context);
}
