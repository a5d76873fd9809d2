package com.zenvatra.models.query;

import com.zenvatra.models.ScalarType;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Converts input values to the Java type of their scalar: Boolean for "boolean", BigInteger for the
 * integer types, BigDecimal for "decimal", "double" and "float", String for all others.
 */
public class InputValueConverter {
    private static final Set<String> INTEGER_TYPES = Set.of("int", "integer", "long");
    private static final Set<String> DECIMAL_TYPES = Set.of("decimal", "double", "float");

    /**
     * A collection converts element by element into a new list, and a map ({@code {value, lang}})
     * becomes a copy with its "value" converted. Null, and any value with a null type, is returned as is.
     *
     * @throws IllegalArgumentException when the value does not fit the type
     */
    public Object convert(Object value, ScalarType type) {
        if (value == null || type == null) {
            return value;
        }
        if (value instanceof Collection<?> values) {
            List<Object> converted = new ArrayList<>(values.size());
            values.forEach(item -> converted.add(convert(item, type)));
            return converted;
        }
        if (value instanceof Map<?, ?> map) {
            Map<Object, Object> copy = new LinkedHashMap<>(map);
            if (copy.containsKey("value")) {
                copy.put("value", convert(copy.get("value"), type));
            }
            return copy;
        }
        String name = type.getName();
        if ("boolean".equals(name)) {
            return toBoolean(value);
        } else if (INTEGER_TYPES.contains(name)) {
            return toBigInteger(value);
        } else if (DECIMAL_TYPES.contains(name)) {
            return toBigDecimal(value);
        }
        return value.toString();
    }

    private static Boolean toBoolean(Object value) {
        if (value instanceof Boolean bool) {
            return bool;
        }
        String text = value.toString().trim();
        if ("true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text)) {
            return Boolean.valueOf(text);
        }
        throw new IllegalArgumentException("Expected a boolean value but got '" + value + "'");
    }

    private static BigInteger toBigInteger(Object value) {
        if (value instanceof BigInteger integer) {
            return integer;
        }
        try {
            // Through BigDecimal, so "1.0" and 1.0 are accepted while 1.5 is not
            return toBigDecimal(value).toBigIntegerExact();
        } catch (ArithmeticException | IllegalArgumentException e) {
            throw new IllegalArgumentException("Expected an integer value but got '" + value + "'");
        }
    }

    private static BigDecimal toBigDecimal(Object value) {
        if (value instanceof BigDecimal decimal) {
            return decimal;
        } else if (value instanceof BigInteger integer) {
            return new BigDecimal(integer);
        }
        try {
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Expected a decimal value but got '" + value + "'");
        }
    }
}
