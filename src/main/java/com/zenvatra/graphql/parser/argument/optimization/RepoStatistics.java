package com.zenvatra.graphql.parser.argument.optimization;

import com.zenvatra.models.PropertyShape;
import com.zenvatra.models.Shape;

import java.util.HashMap;
import java.util.Map;

/**
 * Instance counts of a repository: per shape, the number of its instances, and per shape and
 * property, the number of values of the property on those instances. Unknown counts are 0.
 */
public class RepoStatistics {

    private final Map<String, Long> shapeCounts = new HashMap<>();
    private final Map<String, Map<String, Long>> shapePropCounts = new HashMap<>();

    /**
     * @return this
     */
    public RepoStatistics setShapeCount(String shapeId, long count) {
        shapeCounts.put(shapeId, count);
        return this;
    }

    /**
     * @param propertyId the property's id, as {@link PropertyShape#getName()}
     * @return this
     */
    public RepoStatistics setShapePropCount(String shapeId, String propertyId, long count) {
        shapePropCounts.computeIfAbsent(shapeId, id -> new HashMap<>()).put(propertyId, count);
        return this;
    }

    /**
     * @return the instance count of the shape, 0 when unknown or null
     */
    public long forShape(Shape shape) {
        return shape == null ? 0 : shapeCounts.getOrDefault(shape.getId(), 0L);
    }

    /**
     * @return the value count of the property on the shape's instances, 0 when unknown
     */
    public long forShapeProp(Shape shape, PropertyShape property) {
        if (shape == null || property == null) {
            return 0;
        }
        return shapePropCounts.getOrDefault(shape.getId(), Map.of()).getOrDefault(property.getName(), 0L);
    }
}
