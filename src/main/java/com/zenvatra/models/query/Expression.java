package com.zenvatra.models.query;

import com.zenvatra.graphql.parser.argument.optimization.FilterExpressionOptimization;
import com.zenvatra.graphql.parser.argument.optimization.OptimizationContext;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A group of terms under a fixed operator name, e.g. {@code AND[a, b]}. The expression is its own
 * value; its terms are a live, mutable list the optimizations edit in place.
 */
public abstract class Expression extends ExpressionTerm {

    private final List<ExpressionTerm> terms = new ArrayList<>();

    protected Expression(String name) {
        super(name, null);
    }

    public List<ExpressionTerm> getTerms() {
        return terms;
    }

    /**
     * @return this expression
     */
    public Expression addTerm(ExpressionTerm term) {
        terms.add(term);
        return this;
    }

    @Override
    public ExpressionValue<?> getValue() {
        return this;
    }

    /**
     * Not supported: the value of an expression is its list of terms.
     */
    @Override
    public void setValue(ExpressionValue<?> value) {
        throw new UnsupportedOperationException("The value of " + getName() + " is its list of terms");
    }

    @Override
    public abstract TraversalControl accept(FilterExpressionOptimization optimization, OptimizationContext context);

    @Override
    public String toString() {
        return getName() + terms.stream().map(String::valueOf).collect(Collectors.joining(", ", "[", "]"));
    }
}
