package com.zenvatra.graphql.parser.argument;

import com.zenvatra.soaas.common.StringManipulation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

/**
 * Helpers for nesting filter clauses and for the "_if" keys that restrict a filter to one type.
 */
class TypeFilterUtil {
    static final String TYPE_FILTER = "_if";

    private TypeFilterUtil() {
    }

    /**
     * Merges the changes between OR and AND filter clauses, may also invert the nesting between AND and OR.
     *
     * @param target  the parent filter for merging
     * @param toMerge the changes between the OR clauses.
     */
    static void mergeChanges(Map<String, Object> target, List<Object> toMerge) {
        // A second "OR" key would overwrite the existing one, so the old OR and the new clauses
        // become entries of an AND, which also keeps an existing AND as an entry.
        if (target.containsKey("OR")) {
            Map<String, Object> currentOr = new LinkedHashMap<>();
            currentOr.put("OR", target.remove("OR"));
            List<Object> andValues = new ArrayList<>(2);
            andValues.add(currentOr);
            if (target.containsKey("AND")) {
                Map<String, Object> currentAnd = new LinkedHashMap<>();
                currentAnd.put("AND", target.remove("AND"));
                andValues.add(currentAnd);
            }
            if (toMerge.size() == 1) {
                andValues.add(toMerge.get(0));
            } else {
                Map<String, List<Object>> map = new LinkedHashMap<>(2);
                map.put("OR", toMerge);
                andValues.add(map);
            }
            target.put("AND", andValues);
        } else if (toMerge.size() == 1) {
            // A single clause is merged key by key into the target, and colliding keys are
            // combined by mergeValues.
            Map<String, Object> subFilter = (Map<String, Object>) toMerge.get(0);
            subFilter.forEach((key, value) -> target.merge(key, value, mergeValues()));
        } else {
            target.put("OR", toMerge);
        }
    }

    private static BiFunction<Object, Object, Object> mergeValues() {
        // Maps merge recursively, and a collection on either side absorbs the other value in
        // place. Two plain values become a list, so "a" then "b" gives ["a", "b"].
        return (currentValue, newValue) -> {
            if (currentValue instanceof Map && newValue instanceof Map) {
                ((Map<String, Object>) newValue).forEach((key, value) -> ((Map<String, Object>) currentValue)
                        .merge(key, value, mergeValues()));
            } else if (currentValue instanceof Collection) {
                if (newValue instanceof Collection) {
                    ((Collection<Object>) currentValue).addAll((Collection<Object>) newValue);
                } else {
                    ((Collection<? super Object>) currentValue).add(newValue);
                }
            } else if (newValue instanceof Collection) {
                ((Collection<Object>) newValue).add(currentValue);
                return newValue;
            } else {
                List<Object> objects = new ArrayList<>();
                objects.add(currentValue);
                objects.add(newValue);
                return objects;
            }
            // The existing map or collection was changed in place, so it stays the stored value.
            return currentValue;
        };
    }

    static boolean isIfType(String key) {
        return key.startsWith(TYPE_FILTER);
    }

    static String toIfType(String key) {
        return TYPE_FILTER + StringManipulation.toGraphQlModelName(key);
    }
}
