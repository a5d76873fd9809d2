package com.zenvatra.graphql.parser.argument.optimization;

import com.zenvatra.models.OperationType;
import com.zenvatra.models.PropertyShape;
import com.zenvatra.models.Shape;
import com.zenvatra.models.query.And;
import com.zenvatra.models.query.Exists;
import com.zenvatra.models.query.Expression;
import com.zenvatra.models.query.ExpressionCollection;
import com.zenvatra.models.query.ExpressionTerm;
import com.zenvatra.models.query.ExpressionValue;
import com.zenvatra.models.query.Node;
import com.zenvatra.models.query.SelectDistinct;

import java.util.Collections;
import java.util.List;

/**
 * The {@code SubQueryCreationOptimization} abstract class extends {@code AbstractFilterOptimization} and serves as
 * a base for optimizations that involve creating sub-queries within the filter expression.
 * It provides utility methods to calculate the index for sub-queries and to determine the
 * complexity of the query operations.
 */
public abstract class SubQueryCreationOptimization extends AbstractFilterOptimization {

    /**
     * Represents the penalty applied to the calculation when using select distinct queries.
     */
    public static final double SELECT_DISTINCT_PENALTY = 1.2;

    protected StatisticsCollectorManager repoStatistics;

    public SubQueryCreationOptimization(StatisticsCollectorManager repoStatistics, List<OperationType> excludedOperations) {
        this.repoStatistics = repoStatistics;
        setExcludedOperations(excludedOperations);
    }

    public SubQueryCreationOptimization(StatisticsCollectorManager repoStatistics) {
        this.repoStatistics = repoStatistics;
        // No operation type is excluded.
        setExcludedOperations(Collections.emptyList());
    }

    /**
     * Calculates the index for a sub-query based on the given filter expression and its context.
     *
     * @param exists The filter expression that represents the exists condition.
     * @param context The context of the current optimization pass.
     * @return The calculated index for the sub-query, or -1 if the exists does not hold a single non-empty Node
     *         or the sub-query would not be cheaper.
     */
    protected double subQueryIndex(Exists exists, OptimizationContext context) {
        // Only an Exists with exactly one term, that term a Node, is scored; everything else falls
        // through to -1.
        if (exists.getTerms().size() == 1) {
            ExpressionTerm term = exists.getTerms().get(0);
            if (term instanceof Node) {
                if (isExistsNode((Node) term)) {
                    // A Node whose value is an empty collection only tests existence, so no
                    // sub-query is proposed.
                    return -1;
                }
                Shape shape = ((Node<?>) term).getShape();
                PropertyShape propShape = ((Node<?>) term).getPropertyShape();
                RepoStatistics repoStats = repoStatistics.getStatistics(context.getEndpoint());
                String propRange = propShape.getRange();

                double filterExistsComplexity;
                double selectDistinctComplexity;
                if (isPropertyRangeAShape(shape, propRange)) {
                    // Property is an IRI - relates to another node
                    // So instead of selectDistinct for the property, we want selectDistinct on range instance
                    filterExistsComplexity = repoStats.forShape(shape);
                    // Both sides are measured on shapes: this shape against the range shape found
                    // under propRange in getContainedIn.
                    selectDistinctComplexity = repoStats.forShape(shape.getContainedIn().get(propRange));
                } else {
                    // For literal ranges the Exists cost comes from the nearest enclosing Node,
                    // and the select-distinct cost from this shape and property.
                    filterExistsComplexity = calculateFilterExistsComplexity(context);
                    selectDistinctComplexity = repoStats.forShapeProp(shape, propShape);
                }
                // E.g. a select-distinct estimate of 100 becomes 120, so it must beat the Exists
                // estimate by more than 20% to win.
                selectDistinctComplexity *= SELECT_DISTINCT_PENALTY;

                if (selectDistinctComplexity < filterExistsComplexity) {
                    // The ratio is above 1 whenever reached, e.g. 600 / 120 = 5.0; callers only
                    // test for a value above 0.
                    return filterExistsComplexity / selectDistinctComplexity;
                }
            }
        }
        return -1;
    }

    /**
     * Checks if a property within a shape has a range that is also a shape, instead of a Literal.
     * This is a helper function used during the calculation of sub-query indexing.
     *
     * @param shape     The shape of the node where the property exists.
     * @param propRange The range of the property to check.
     * @return {@code true} if the property's range is a shape; {@code false} otherwise.
     */
    protected boolean isPropertyRangeAShape(Shape shape, String propRange) {
        // A range named "Literal" is never treated as a shape, even when present in the map.
        return shape.getContainedIn().containsKey(propRange) && !propRange.equals("Literal");
    }

    /**
     * Calculates the complexity of the filter exists expression based on the given optimization context.
     * The complexity is taken from the statistics of the nearest enclosing {@code Node} shape and property,
     * unless a {@code SelectDistinct} is reached first.
     *
     * @param context The current optimization context.
     * @return The calculated complexity of the query operations as a double.
     */
    protected double calculateFilterExistsComplexity(OptimizationContext context) {

        // Starts at 1, so when no Node is found before a SelectDistinct or the root, the result is
        // 1.
        double currentComplexity = 1;
        RepoStatistics repoStats = repoStatistics.getStatistics(context.getEndpoint());

        OptimizationContext currentContext = context;
        // Starts with the given context itself, unlike the branch check, which starts at the
        // parent.
        while (currentContext != null) {
            ExpressionValue currentNode = currentContext.getCurrentNode();
            if (currentNode instanceof SelectDistinct) {
                break;
            }
            if (currentNode instanceof Node) {
                // Only the nearest Node contributes, so the result equals that one statistic.
                currentComplexity *= repoStats.forShapeProp(((Node) currentNode).getShape(), ((Node) currentNode).getPropertyShape());
                break;
            }
            currentContext = currentContext.getParentContext();
        }
        return currentComplexity;
    }

    /**
     * Determines if the given node is an exists-only node, which is not
     * considered for sub-query optimizations.
     *
     * @param term The node to be evaluated.
     * @return {@code true} if the node's value is an empty {@code ExpressionCollection}, {@code false} otherwise.
     */
    protected boolean isExistsNode(Node term) {
        if (term.getValue() instanceof ExpressionCollection) {
            // A value that is not a collection never makes an exists-only node.
            return ((Expression) term.getValue()).getTerms().isEmpty();
        }
        return false;
    }

    /**
     * Determines if the current optimization context is within a branch (e.g., {@code And} or {@code ExpressionCollection}) that contains
     * more than one term. If we're in such a branch for our context, we do not want to apply any optimization.
     *
     * @param context The current optimization context.
     * @return {@code true} if the context is within a branch, {@code false} otherwise.
     */
    protected boolean areWeInABranch(OptimizationContext context) {
        OptimizationContext parentCtx = context.getParentContext();
        while (parentCtx != null) {
            ExpressionValue parentNode = parentCtx.getCurrentNode();
            // A single-term And or collection does not count as a branch; any qualifying ancestor
            // up to the root does.
            if ((parentNode instanceof And || parentNode instanceof ExpressionCollection) && ((Expression) parentNode).getTerms().size() > 1) {
                return true;
            }
            parentCtx = parentCtx.getParentContext();
        }
        return false;
    }
}
