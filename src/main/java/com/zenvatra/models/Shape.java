package com.zenvatra.models;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * An object type of the schema: its properties, its super types and how its instances are typed.
 */
public class Shape {
    private final String id;
    private final Map<String, PropertyShape> properties = new LinkedHashMap<>();
    private String name;
    private boolean isAbstract;
    private boolean system;
    private boolean synthetic;
    private String serviceAddress;
    private String typeProp = "rdf:type";
    private List<String> type;
    private List<String> inherits = new ArrayList<>();
    private List<String> unionOf = new ArrayList<>();
    private Shapes containedIn;

    public Shape(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /**
     * The id of the property that names instances of this shape, or null.
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isAbstract() {
        return isAbstract;
    }

    public void setAbstract(boolean isAbstract) {
        this.isAbstract = isAbstract;
    }

    public boolean isUnion() {
        return !unionOf.isEmpty();
    }

    public void setUnionOf(List<String> unionOf) {
        this.unionOf = unionOf;
    }

    public boolean isSystem() {
        return system;
    }

    public void setSystem(boolean system) {
        this.system = system;
    }

    public boolean isSynthetic() {
        return synthetic;
    }

    public void setSynthetic(boolean synthetic) {
        this.synthetic = synthetic;
    }

    public String getServiceAddress() {
        return serviceAddress;
    }

    public void setServiceAddress(String serviceAddress) {
        this.serviceAddress = serviceAddress;
    }

    public String getTypeProp() {
        return typeProp;
    }

    public void setTypeProp(String typeProp) {
        this.typeProp = typeProp;
    }

    public String getTypePropIri() {
        return containedIn.getContainedIn().getPrefixes().toIri(typeProp);
    }

    /**
     * The values of the type property that mark instances of this shape; its id unless set.
     */
    public List<String> getTypeAsList() {
        return type == null ? List.of(id) : type;
    }

    public void setType(List<String> type) {
        this.type = type;
    }

    public List<String> getInheritsAsList() {
        return inherits;
    }

    public void setInherits(List<String> inherits) {
        this.inherits = inherits;
    }

    public Shapes getContainedIn() {
        return containedIn;
    }

    void setContainedIn(Shapes containedIn) {
        this.containedIn = containedIn;
    }

    public Shape addProperty(PropertyShape property) {
        property.setDeclaringShape(this);
        properties.put(property.getName(), property);
        return this;
    }

    /**
     * The shape's own property of that id, else the first one found up its super types.
     */
    public Optional<PropertyShape> getProperty(String propertyId) {
        PropertyShape own = properties.get(propertyId);
        if (own != null) {
            return Optional.of(own);
        }
        return inherits.stream()
                .map(containedIn::get)
                .map(parent -> parent.getProperty(propertyId))
                .flatMap(Optional::stream)
                .findFirst();
    }

    public PropertyShape getPropertyOrFail(String propertyId) {
        return getProperty(propertyId).orElseThrow(
                () -> new IllegalArgumentException("Unknown property " + propertyId + " of " + id));
    }

    /**
     * All shapes that inherit from this one, directly or not.
     */
    public List<Shape> getSubTypes() {
        Set<Shape> result = new LinkedHashSet<>();
        for (Shape shape : containedIn.values()) {
            if (shape.getInheritsAsList().contains(id) && result.add(shape)) {
                result.addAll(shape.getSubTypes());
            }
        }
        return new ArrayList<>(result);
    }

    /**
     * The subtypes that are not abstract; for a union, its concrete members and their concrete subtypes.
     */
    public List<Shape> getConcreteSubTypes() {
        List<Shape> candidates = new ArrayList<>();
        if (isUnion()) {
            for (String member : unionOf) {
                Shape shape = containedIn.get(member);
                candidates.add(shape);
                candidates.addAll(shape.getSubTypes());
            }
        } else {
            candidates.addAll(getSubTypes());
        }
        return candidates.stream().filter(shape -> !shape.isAbstract()).distinct().toList();
    }

    /**
     * Concrete subtype id to the property that subtype uses in place of this shape's one, for the
     * subtypes that redefine it.
     */
    public Map<String, PropertyShape> getPropertyRepresentationInSubTypes(String propertyId) {
        PropertyShape own = getProperty(propertyId).orElse(null);
        Map<String, PropertyShape> result = new LinkedHashMap<>();
        for (Shape subType : getConcreteSubTypes()) {
            subType.getProperty(propertyId)
                    .filter(property -> property != own)
                    .ifPresent(property -> result.put(subType.getId(), property));
        }
        return result;
    }

    @Override
    public String toString() {
        return id;
    }
}
