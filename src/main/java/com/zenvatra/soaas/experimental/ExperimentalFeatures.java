package com.zenvatra.soaas.experimental;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide registry of experimental feature settings: one instance per feature class.
 */
public final class ExperimentalFeatures {

    private static final Map<Class<?>, Object> FEATURES = new ConcurrentHashMap<>();

    private ExperimentalFeatures() {
    }

    /**
     * @return the instance of the feature class, created through its no-arg constructor on first use
     */
    public static <T> T getFeature(Class<T> featureClass) {
        return featureClass.cast(FEATURES.computeIfAbsent(featureClass, ExperimentalFeatures::create));
    }

    private static Object create(Class<?> featureClass) {
        try {
            return featureClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create feature " + featureClass.getName(), e);
        }
    }
}
