package com.zenvatra.soaas.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Null-defaulting and copying helpers.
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

    /**
     * @return a copy of the maps (as LinkedHashMaps) and collections (as ArrayLists) all the way down;
     * any other value as it is
     */
    public static Object deepCopy(Object value) {
        if (value instanceof Map<?, ?> map) {
            Map<Object, Object> copy = new LinkedHashMap<>();
            map.forEach((key, item) -> copy.put(key, deepCopy(item)));
            return copy;
        }
        if (value instanceof Collection<?> values) {
            List<Object> copy = new ArrayList<>(values.size());
            values.forEach(item -> copy.add(deepCopy(item)));
            return copy;
        }
        return value;
    }
}
