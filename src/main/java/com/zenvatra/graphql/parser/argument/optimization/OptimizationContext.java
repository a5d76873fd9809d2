package com.zenvatra.graphql.parser.argument.optimization;

import com.zenvatra.models.query.ExpressionValue;
import com.zenvatra.soaas.common.connection.Endpoint;

/**
 * The position of an optimization pass in the tree: the node being visited, what a visit wants it
 * replaced with, and the context of the enclosing node. One context serves all siblings of a level.
 */
public class OptimizationContext {

    private final OptimizationContext parentContext;
    private final Endpoint endpoint;
    private ExpressionValue<?> currentNode;
    private ExpressionValue<?> replaceWith;

    /**
     * A root context.
     *
     * @param endpoint the repository the filter runs against, may be null
     */
    public OptimizationContext(Endpoint endpoint) {
        this.parentContext = null;
        this.endpoint = endpoint;
    }

    /**
     * The context of the children of the parent's current node.
     */
    public OptimizationContext(OptimizationContext parentContext) {
        this.parentContext = parentContext;
        this.endpoint = null;
    }

    /**
     * Moves to the given node, which is kept unless a visit asks otherwise.
     */
    public void onSibling(ExpressionValue<?> value) {
        this.currentNode = value;
        this.replaceWith = value;
    }

    /**
     * Asks for the current node to be replaced; null asks for its removal (and clears the current node).
     */
    public void replaceCurrentWith(ExpressionValue<?> replacement) {
        this.replaceWith = replacement;
        if (replacement == null) {
            this.currentNode = null;
        }
    }

    public ExpressionValue<?> getCurrentNode() {
        return currentNode;
    }

    public ExpressionValue<?> getReplaceWith() {
        return replaceWith;
    }

    /**
     * @return the current node of the parent context, null at the root
     */
    public ExpressionValue<?> getParentNode() {
        return parentContext == null ? null : parentContext.getCurrentNode();
    }

    public OptimizationContext getParentContext() {
        return parentContext;
    }

    /**
     * @return the endpoint of the root context
     */
    public Endpoint getEndpoint() {
        return parentContext == null ? endpoint : parentContext.getEndpoint();
    }
}
