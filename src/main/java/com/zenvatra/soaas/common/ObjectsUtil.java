package com.zenvatra.soaas.common;

import java.util.function.Supplier;

/**
 * Null-defaulting helpers.
 */
public final class ObjectsUtil {

    private ObjectsUtil() {
    }

    /**
     * @return the value, or the default when the value is null
     */
    public static <T> T getOrDefault(T value, T defaultValue) {
        return value != null ? value : defaultValue;
    }

    /**
     * @return the value, or the supplier's result when the value is null (the supplier runs only then)
     */
    public static <T> T getOrDefaultGet(T value, Supplier<? extends T> defaultValue) {
        return value != null ? value : defaultValue.get();
    }
}
