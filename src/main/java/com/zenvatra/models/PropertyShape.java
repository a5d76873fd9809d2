package com.zenvatra.models;

import com.zenvatra.models.templates.Template;

import java.util.Optional;

/**
 * A property of a shape: its range (a scalar type name or a shape id), cardinality and how it maps
 * to RDF.
 */
public class PropertyShape {
    private final String name;
    private final String range;
    private Shape declaringShape;
    private boolean multivalued;
    private Boolean rangeCheck;
    private String rdfProp;
    private Template sparqlTemplate;
    private String countedProperty;
    private LangConfig langConfig;

    public PropertyShape(String name, String range) {
        this.name = name;
        this.range = range;
    }

    public String getName() {
        return name;
    }

    public String getRange() {
        return range;
    }

    public Shape getDeclaringShape() {
        return declaringShape;
    }

    void setDeclaringShape(Shape declaringShape) {
        this.declaringShape = declaringShape;
    }

    private SomlSchema getSchema() {
        return declaringShape.getContainedIn().getContainedIn();
    }

    /**
     * The scalar type of the range, or null when the range is a shape.
     */
    public ScalarType getScalarType() {
        return getSchema().getTypes().get(range);
    }

    public boolean isScalarType() {
        return getScalarType() != null;
    }

    /**
     * True when the values are Literal objects with a value and a language: lang-string and literal ranges.
     */
    public boolean isLiteral() {
        ScalarType scalarType = getScalarType();
        return scalarType != null && (scalarType.isLangStringSupported() || scalarType.is("literal"));
    }

    public boolean isMultivalued() {
        return multivalued;
    }

    public PropertyShape setMultivalued(boolean multivalued) {
        this.multivalued = multivalued;
        return this;
    }

    public Boolean getRangeCheck() {
        return rangeCheck;
    }

    public void setRangeCheck(Boolean rangeCheck) {
        this.rangeCheck = rangeCheck;
    }

    /**
     * The full IRI of the RDF predicate; the property's own id unless set.
     */
    public String getAsAbsoluteRdfProp() {
        return getSchema().getPrefixes().toIri(rdfProp == null ? name : rdfProp);
    }

    public PropertyShape setRdfProp(String rdfProp) {
        this.rdfProp = rdfProp;
        return this;
    }

    public Template getSparqlTemplate() {
        return sparqlTemplate;
    }

    public void setSparqlTemplate(Template sparqlTemplate) {
        this.sparqlTemplate = sparqlTemplate;
    }

    public boolean isSparqlTemplate() {
        return sparqlTemplate != null;
    }

    /**
     * The property whose values this one counts, if any.
     */
    public Optional<PropertyShape> resolveCountedProperty() {
        return Optional.ofNullable(countedProperty).flatMap(declaringShape::getProperty);
    }

    public void setCountedProperty(String countedProperty) {
        this.countedProperty = countedProperty;
    }

    public LangConfig getLangConfig() {
        return langConfig;
    }

    public void setLangConfig(LangConfig langConfig) {
        this.langConfig = langConfig;
    }

    @Override
    public String toString() {
        return name;
    }
}
