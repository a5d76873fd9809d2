package com.zenvatra.models.query;

import com.zenvatra.graphql.parser.argument.optimization.FilterExpressionOptimization;
import com.zenvatra.graphql.parser.argument.optimization.OptimizationContext;

/**
 * A named term of a filter expression. A comparison is an operator name with its operand, e.g.
 * {@code new ExpressionTerm("EQ", new Value<>("Ann"))} (operators EQ, NE, IN, NIN, LT, LTE, GT, GTE).
 * Terms keep identity equality: the optimizer finds a term in its parent's list by identity.
 */
public class ExpressionTerm implements ExpressionValue<ExpressionValue<?>> {

    private final String name;
    private ExpressionValue<?> value;

    public ExpressionTerm(String name, ExpressionValue<?> value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    @Override
    public ExpressionValue<?> getValue() {
        return value;
    }

    public void setValue(ExpressionValue<?> value) {
        this.value = value;
    }

    @Override
    public TraversalControl accept(FilterExpressionOptimization optimization, OptimizationContext context) {
        return optimization.visit(this, context);
    }

    @Override
    public String toString() {
        return name + " " + value;
    }
}
