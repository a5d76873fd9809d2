/*
 * Gives every visit overload of FilterExpressionOptimization a default that never touches the
 * OptimizationContext, so the tree stays unchanged unless a subclass overrides an overload. The
 * overload is picked by node kind; LiteralValueAndLangOptimization, for example, overrides only
 * the Node visit and inherits the others along with the excluded-operation list.
 */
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

import java.util.Collections;
import java.util.List;

/**
 * Base of the optimizations: every visit leaves the node as it is and returns
 * {@link TraversalControl#CONTINUE}, so a subclass overrides only the kinds it rewrites.
 * No operation type is excluded unless set.
 */
public abstract class AbstractFilterOptimization implements FilterExpressionOptimization {

    /**
     * The immutable empty list means no exclusions. The setter stores the given list itself, and
     * the getter hands back that same reference.
     */
    private List<OperationType> excludedOperations = Collections.emptyList();

    @Override
    public List<OperationType> getExcludedOperations() {
        return excludedOperations;
    }

    /**
     * A null argument is kept as is and later returned by the getter.
     */
    public void setExcludedOperations(List<OperationType> excludedOperations) {
        this.excludedOperations = excludedOperations;
    }

    @Override
    public TraversalControl visit(Node<?> node, OptimizationContext context) {
        // Calling neither replace nor remove on the context keeps the current node where it is.
        return TraversalControl.CONTINUE;
    }

    @Override
    public TraversalControl visit(Not not, OptimizationContext context) {
        return TraversalControl.CONTINUE;
    }

    @Override
    public TraversalControl visit(And and, OptimizationContext context) {
        return TraversalControl.CONTINUE;
    }

    @Override
    public TraversalControl visit(Or or, OptimizationContext context) {
        return TraversalControl.CONTINUE;
    }

    @Override
    public TraversalControl visit(Exists exists, OptimizationContext context) {
        return TraversalControl.CONTINUE;
    }

    @Override
    public TraversalControl visit(Minus minus, OptimizationContext context) {
        return TraversalControl.CONTINUE;
    }

    @Override
    public TraversalControl visit(SelectDistinct selectDistinct, OptimizationContext context) {
        return TraversalControl.CONTINUE;
    }

    /**
     * Collections reach this overload too, while LiteralValueAndLangOptimization flattens nested
     * collections itself when it reads a node's conditions.
     */
    @Override
    public TraversalControl visit(ExpressionCollection collection, OptimizationContext context) {
        return TraversalControl.CONTINUE;
    }

    @Override
    public TraversalControl visit(ExpressionTerm term, OptimizationContext context) {
        return TraversalControl.CONTINUE;
    }

    @Override
    public TraversalControl visit(Value<?> value, OptimizationContext context) {
        return TraversalControl.CONTINUE;
    }
}
