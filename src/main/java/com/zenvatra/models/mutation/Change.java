package com.zenvatra.models.mutation;

import com.zenvatra.models.OperationType;
import com.zenvatra.models.Prefixes;
import com.zenvatra.models.PropertyShape;
import com.zenvatra.models.ScalarType;
import com.zenvatra.models.Shape;
import com.zenvatra.models.query.ExpressionValue;
import com.zenvatra.models.query.InputValueConverter;
import com.zenvatra.models.query.SourceLocation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * The changes a mutation makes to one object (CREATE) or to the objects its preconditions select
 * (UPDATE): a list of {@link PropertyChange}s plus filters on the objects its object properties
 * link to.
 */
public class Change {
    private static final String ID = "id";

    private final String id;
    private final OperationType type;
    private final Shape shape;
    private final SourceLocation location;
    private final InputValueConverter converter;
    private final List<PropertyChange> changes = new ArrayList<>();
    private final Map<String, List<ExpressionValue<?>>> objectFilters = new LinkedHashMap<>();
    private String graph;
    private ChangePreconditions preconditions;

    /**
     * @param id        the id of the created object, or a temporary id for an update
     * @param converter converts property values to their scalar's Java type
     */
    public Change(String id, OperationType type, Shape shape, SourceLocation location, InputValueConverter converter) {
        this.id = id;
        this.type = type;
        this.shape = shape;
        this.location = location;
        this.converter = converter;
    }

    public String getId() {
        return id;
    }

    public OperationType getType() {
        return type;
    }

    public Shape getShape() {
        return shape;
    }

    public SourceLocation getLocation() {
        return location;
    }

    public List<PropertyChange> getChanges() {
        return changes;
    }

    /**
     * The property of this change's shape a request name stands for, e.g. "voc_name" for "voc:name".
     *
     * @throws IllegalArgumentException when the shape has no such property
     */
    public PropertyShape getPropertyChangeShape(String name) {
        Prefixes prefixes = shape.getContainedIn().getContainedIn().getPrefixes();
        return shape.getProperty(prefixes.nameToShortIri(name)).orElseThrow(() ->
                new IllegalArgumentException("Unknown property " + name + " of " + shape.getId()));
    }

    /**
     * Adds the value (a single one or a collection) as a new property change.
     */
    public void addPropertyValue(String name, Object value, List<SourceLocation> locations) {
        changes.add(new PropertyChange(name, convert(name, value), false, null, null, copy(locations)));
    }

    /**
     * Adds the value to the first change of the property, or as a new change when there is none.
     */
    public void mergePropertyValue(String name, Object value, SourceLocation location) {
        List<SourceLocation> locations = location == null ? List.of() : List.of(location);
        Optional<PropertyChange> existing = changes.stream().filter(change -> isSame(change.getName(), name)).findFirst();
        if (existing.isEmpty()) {
            addPropertyValue(name, value, locations);
            return;
        }
        existing.get().getValues().addAll(convert(name, value));
        existing.get().getLocations().addAll(locations);
    }

    /**
     * Drops the earlier changes of the property and adds one that replaces its values with this
     * value; a null value or empty collection removes them all.
     */
    public void replacePropertyValue(String name, Object value, List<SourceLocation> locations) {
        changes.removeIf(change -> isSame(change.getName(), name));
        changes.add(new PropertyChange(name, convert(name, value), true, null, null, copy(locations)));
    }

    public void deleteAllPropertyValues(String name, List<SourceLocation> locations) {
        replacePropertyValue(name, null, locations);
    }

    /**
     * Adds a property change from an update entry: its "value", "patch", "replace" and "where"
     * keys, any of them absent or null.
     */
    public void addPropertyFromMap(String name, Map<String, Object> change, List<SourceLocation> locations) {
        Object where = change.get("where");
        if (where != null && !(where instanceof ExpressionValue)) {
            throw new IllegalArgumentException("Unsupported 'where' for property " + name + ": " + where);
        }
        changes.add(new PropertyChange(name, convert(name, change.get("value")),
                Boolean.TRUE.equals(change.get("replace")), change.get("patch"), (ExpressionValue<?>) where,
                copy(locations)));
    }

    /**
     * Adds a filter the objects linked through the named property must match.
     */
    public void addObjectFilter(String name, ExpressionValue<?> filter) {
        objectFilters.computeIfAbsent(name, key -> new ArrayList<>()).add(filter);
    }

    /**
     * The object filters by property name, in the order they were added.
     */
    public Map<String, List<ExpressionValue<?>>> getObjectFilters() {
        return objectFilters;
    }

    public String getGraph() {
        return graph;
    }

    public void setGraph(String graph) {
        this.graph = graph;
    }

    public ChangePreconditions getPreconditions() {
        return preconditions;
    }

    public void setPreconditions(ChangePreconditions preconditions) {
        this.preconditions = preconditions;
    }

    /**
     * The id of the changed entity: a CREATE's own id; for an UPDATE the id its preconditions
     * single out, if any.
     */
    public Optional<String> getEntityId() {
        if (type == OperationType.CREATE) {
            return Optional.of(id);
        }
        return Optional.ofNullable(preconditions).map(ChangePreconditions::getActualChangeId);
    }

    /**
     * The new id an UPDATE gives its entity through an "id" property change.
     */
    public Optional<String> getNewEntityId() {
        if (type != OperationType.UPDATE) {
            return Optional.empty();
        }
        return changes.stream()
                .filter(change -> ID.equals(change.getName()) && !change.getValues().isEmpty())
                .map(change -> change.getValues().get(0).toString())
                .findFirst();
    }

    /**
     * The values as a new list, each converted with the property's scalar type; object property
     * values (ids) stay as they are. Nulls are left out.
     */
    private List<Object> convert(String name, Object value) {
        ScalarType scalarType = getPropertyChangeShape(name).getScalarType();
        List<Object> values = new ArrayList<>();
        Collection<?> items = value instanceof Collection<?> collection ? collection : Collections.singletonList(value);
        for (Object item : items) {
            if (item != null) {
                values.add(converter.convert(item, scalarType));
            }
        }
        return values;
    }

    private static List<SourceLocation> copy(List<SourceLocation> locations) {
        return locations == null ? new ArrayList<>() : new ArrayList<>(locations);
    }

    /**
     * Names given as "voc_name" and "voc:name" mean the same property.
     */
    private boolean isSame(String name, String other) {
        Prefixes prefixes = shape.getContainedIn().getContainedIn().getPrefixes();
        return prefixes.nameToShortIri(name).equals(prefixes.nameToShortIri(other));
    }

    @Override
    public String toString() {
        return type + " " + id + " " + shape.getId() + " " + changes + (objectFilters.isEmpty() ? "" : " filters " + objectFilters);
    }
}
