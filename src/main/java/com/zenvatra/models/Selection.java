/*
 * Models one node of the selection tree as a mutable bean: getters and setters for its name,
 * typing, flags and arguments, plus parent links that setSelections and deepCopy maintain.
 * Variables resolve lazily up the parent chain. getProperty turns the GraphQL field name back into
 * a short IRI and then looks up that property on the defining shape. A subtree can be marked
 * non-queryable in one call or cloned into a separate copy that is queryable again.
 */
package com.zenvatra.models;

import com.zenvatra.models.query.Arguments;
import com.zenvatra.models.query.SourceLocation;
import com.zenvatra.models.query.Variables;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * A selected field: what it reads, where it is defined, its arguments and its sub-selections.
 */
public class Selection implements Selectable {
    private String name;
    private String alias;
    private String type;
    private String definedIn;
    private Shape definedInType;
    private Selectable parent;
    private String service;
    private SourceLocation location;
    /**
     * Starts as an empty Arguments, so a new selection can be read or filled without a null check.
     */
    private Arguments arguments = new Arguments();
    /**
     * Children in selection order; setSelections keeps their parent links in step, but items added
     * through the returned list get no parent set.
     */
    private List<Selectable> selections = new ArrayList<>();
    /**
     * Sub-selections kept apart from the regular ones; deepCopy clones them too, while
     * isComplexType ignores them.
     */
    private List<Selectable> whereSelections = new ArrayList<>();
    private boolean collection;
    private boolean nonNullable;
    private boolean rangeCheck;
    private boolean requestedByUser;
    private boolean ignored;
    /**
     * Queryable unless marked otherwise; deepCopy does not copy this flag, so every copy starts
     * queryable.
     */
    private boolean queryable = true;
    private boolean inFragment;
    private List<Shape> domainConstraints = new ArrayList<>();
    /**
     * Null means the variables are inherited from the parent, as getVariables resolves them.
     */
    private Variables variables;

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String getDefinedIn() {
        return definedIn;
    }

    @Override
    public void setDefinedIn(String definedIn) {
        this.definedIn = definedIn;
    }

    @Override
    public Shape getDefinedInType() {
        return definedInType;
    }

    @Override
    public void setDefinedInType(Shape definedInType) {
        this.definedInType = definedInType;
    }

    @Override
    public Selectable getParent() {
        return parent;
    }

    @Override
    public void setParent(Selectable parent) {
        this.parent = parent;
    }

    @Override
    public String getService() {
        return service;
    }

    @Override
    public void setService(String service) {
        this.service = service;
    }

    @Override
    public SourceLocation getLocation() {
        return location;
    }

    @Override
    public void setLocation(SourceLocation location) {
        this.location = location;
    }

    @Override
    public Arguments getArguments() {
        return arguments;
    }

    @Override
    public void setArguments(Arguments arguments) {
        this.arguments = arguments;
    }

    @Override
    public List<Selectable> getSelections() {
        return selections;
    }

    /**
     * Takes the given selections as this selection's children and makes it their parent.
     */
    @Override
    public void setSelections(List<? extends Selectable> selections) {
        // Copying into a fresh ArrayList keeps later additions working even when the caller passes
        // an immutable list, such as the Stream.toList result that deepCopy passes in.
        this.selections = new ArrayList<>(selections);
        // Every child now points back here, which is what lets getVariables reach the variables
        // held higher up.
        this.selections.forEach(child -> child.setParent(this));
    }

    @Override
    public List<Selectable> getWhereSelections() {
        return whereSelections;
    }

    @Override
    public boolean isCollection() {
        return collection;
    }

    @Override
    public void setCollection(boolean collection) {
        this.collection = collection;
    }

    @Override
    public boolean isNonNullable() {
        return nonNullable;
    }

    @Override
    public void setNonNullable(boolean nonNullable) {
        this.nonNullable = nonNullable;
    }

    @Override
    public boolean isRangeCheck() {
        return rangeCheck;
    }

    @Override
    public void setRangeCheck(boolean rangeCheck) {
        this.rangeCheck = rangeCheck;
    }

    @Override
    public boolean isRequestedByUser() {
        return requestedByUser;
    }

    @Override
    public void setRequestedByUser(boolean requestedByUser) {
        this.requestedByUser = requestedByUser;
    }

    @Override
    public boolean isIgnored() {
        return ignored;
    }

    @Override
    public void setIgnored(boolean ignored) {
        this.ignored = ignored;
    }

    @Override
    public boolean isQueryable() {
        return queryable;
    }

    @Override
    public void setQueryable(boolean queryable) {
        this.queryable = queryable;
    }

    @Override
    public boolean isInFragment() {
        return inFragment;
    }

    @Override
    public void setInFragment(boolean inFragment) {
        this.inFragment = inFragment;
    }

    @Override
    public List<Shape> getDomainConstraints() {
        return domainConstraints;
    }

    @Override
    public void setDomainConstraints(List<Shape> domainConstraints) {
        this.domainConstraints = domainConstraints;
    }

    /**
     * The request variables; unless set, those of the parent.
     */
    @Override
    public Variables getVariables() {
        // Recursion climbs the parents until one has variables set, and returns null at a root
        // with none. Example: field b under field a under an operation holding variables V returns
        // V after two hops.
        if (variables == null && parent != null) {
            return parent.getVariables();
        }
        return variables;
    }

    @Override
    public void setVariables(Variables variables) {
        this.variables = variables;
    }

    @Override
    public Optional<PropertyShape> getProperty() {
        if (definedInType == null) {
            return Optional.empty();
        }
        // The schema's prefixes sit two levels up, from the shape to its Shapes collection and
        // then to the schema.
        Prefixes prefixes = definedInType.getContainedIn().getContainedIn().getPrefixes();
        // The name is in GraphQL form, so voc_name becomes voc:name before the lookup, and the
        // lookup also searches the super types.
        return definedInType.getProperty(prefixes.nameToShortIri(name));
    }

    @Override
    public boolean isComplexType() {
        // Only regular sub-selections count, so a selection that has where-selections alone is
        // still a leaf.
        return !selections.isEmpty();
    }

    public void setAsNoneQueryable() {
        queryable = false;
    }

    /**
     * Marks this selection and every selection below it as not queryable.
     */
    public void setTreeAsNoneQueryable() {
        setAsNoneQueryable();
        // Children must be Selection instances, or the cast throws ClassCastException.
        selections.forEach(child -> ((Selection) child).setTreeAsNoneQueryable());
    }

    /**
     * A queryable copy of this selection and its subtree; each copied child is parented to its copied parent.
     */
    public Selection deepCopy() {
        Selection copy = new Selection();
        copy.name = name;
        copy.alias = alias;
        copy.type = type;
        copy.definedIn = definedIn;
        copy.definedInType = definedInType;
        // The copy keeps the original's parent; only the copied children are reparented below.
        copy.parent = parent;
        copy.service = service;
        copy.location = location;
        copy.arguments = new Arguments();
        // A fresh Arguments with the same entries, so adding to the copy leaves the original
        // untouched, while the entry values themselves stay shared.
        copy.arguments.putAll(arguments);
        copy.collection = collection;
        copy.nonNullable = nonNullable;
        copy.rangeCheck = rangeCheck;
        copy.requestedByUser = requestedByUser;
        copy.ignored = ignored;
        copy.inFragment = inFragment;
        copy.domainConstraints = new ArrayList<>(domainConstraints);
        copy.variables = variables;
        // Each child copy is built first, and setSelections then reparents it to this copy.
        copy.setSelections(selections.stream().map(child -> ((Selection) child).deepCopy()).toList());
        copy.whereSelections = new ArrayList<>(whereSelections.stream().map(child -> ((Selection) child).deepCopy()).toList());
        // Where-selections bypass setSelections, so their parent links are set here by hand.
        copy.whereSelections.forEach(child -> child.setParent(copy));
        return copy;
    }

    @Override
    public String toString() {
        // An alias n on field name gives n:name; without an alias only the name is shown.
        return alias == null ? name : alias + ":" + name;
    }
}
