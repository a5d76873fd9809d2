package com.zenvatra.models.query;

import com.zenvatra.graphql.parser.argument.optimization.FilterExpressionOptimization;
import com.zenvatra.graphql.parser.argument.optimization.OptimizationContext;
import com.zenvatra.models.PropertyShape;
import com.zenvatra.models.Shape;

import java.util.stream.Collectors;

/**
 * A property step of a filter: the property {@code name} of {@code shape}, whose value is an
 * {@link ExpressionCollection} of the conditions on that property's values.
 * E.g. {@code {name: {EQ: "Ann"}}} gives {@code name[EQ "Ann"]}.
 *
 * @param <T> the type of the property values the conditions compare against
 */
public class Node<T> extends ExpressionTerm {

    private final Shape shape;
    private final PropertyShape propertyShape;

    /**
     * Creates a node with no conditions yet.
     *
     * @param shape         the shape owning the property
     * @param propertyShape the property stepped on
     */
    public Node(String name, Shape shape, PropertyShape propertyShape) {
        super(name, new ExpressionCollection());
        this.shape = shape;
        this.propertyShape = propertyShape;
    }

    public Shape getShape() {
        return shape;
    }

    public PropertyShape getPropertyShape() {
        return propertyShape;
    }

    /**
     * Adds a condition to the node's collection.
     *
     * @return this node
     */
    public Node<T> append(ExpressionTerm term) {
        ((Expression) getValue()).addTerm(term);
        return this;
    }

    @Override
    public TraversalControl accept(FilterExpressionOptimization optimization, OptimizationContext context) {
        return optimization.visit(this, context);
    }

    @Override
    public String toString() {
        if (getValue() instanceof ExpressionCollection collection) {
            return getName() + collection.getTerms().stream()
                    .map(String::valueOf).collect(Collectors.joining(", ", "[", "]"));
        }
        return getName() + "[" + getValue() + "]";
    }
}
