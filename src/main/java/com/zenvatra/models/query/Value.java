package com.zenvatra.models.query;

import com.zenvatra.graphql.parser.argument.optimization.FilterExpressionOptimization;
import com.zenvatra.graphql.parser.argument.optimization.OptimizationContext;

import java.util.Collection;
import java.util.stream.Collectors;

/**
 * A literal value of a filter expression, e.g. the {@code "Ann"} of {@code EQ "Ann"}.
 *
 * @param <T> the type of the literal
 */
public class Value<T> implements ExpressionValue<T> {

    /**
     * The null literal; also what a term's value is reset to when the optimizer removes it.
     */
    public static final Value<Object> NULL_VALUE = new Value<>(null);

    private final T value;

    public Value(T value) {
        this.value = value;
    }

    @Override
    public T getValue() {
        return value;
    }

    @Override
    public TraversalControl accept(FilterExpressionOptimization optimization, OptimizationContext context) {
        return optimization.visit(this, context);
    }

    @Override
    public String toString() {
        return format(value);
    }

    // strings quoted, collections element by element
    private static String format(Object value) {
        if (value instanceof String) {
            return "\"" + value + "\"";
        }
        if (value instanceof Collection<?> values) {
            return values.stream().map(Value::format).collect(Collectors.joining(", ", "[", "]"));
        }
        return String.valueOf(value);
    }
}
