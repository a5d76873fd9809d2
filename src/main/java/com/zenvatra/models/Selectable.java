package com.zenvatra.models;

import com.zenvatra.models.query.Arguments;
import com.zenvatra.models.query.SourceLocation;
import com.zenvatra.models.query.Variables;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;

/**
 * A node of a request's selection tree: an operation or one of the fields selected below it.
 */
public interface Selectable {

    static Predicate<Selectable> byName(String name) {
        return selectable -> Objects.equals(selectable.getName(), name);
    }

    /**
     * Matches a selection of that name whose parent type, the type it is defined in, is the given one.
     */
    static Predicate<Selectable> byNameAndParentType(String name, String typeId) {
        return byName(name).and(selectable -> Objects.equals(selectable.getDefinedIn(), typeId));
    }

    String getName();

    void setName(String name);

    String getAlias();

    void setAlias(String alias);

    String getType();

    void setType(String type);

    String getDefinedIn();

    void setDefinedIn(String definedIn);

    Shape getDefinedInType();

    void setDefinedInType(Shape definedInType);

    Selectable getParent();

    void setParent(Selectable parent);

    String getService();

    void setService(String service);

    SourceLocation getLocation();

    void setLocation(SourceLocation location);

    Arguments getArguments();

    void setArguments(Arguments arguments);

    List<Selectable> getSelections();

    void setSelections(List<? extends Selectable> selections);

    List<Selectable> getWhereSelections();

    boolean isCollection();

    void setCollection(boolean collection);

    boolean isNonNullable();

    void setNonNullable(boolean nonNullable);

    boolean isRangeCheck();

    void setRangeCheck(boolean rangeCheck);

    boolean isRequestedByUser();

    void setRequestedByUser(boolean requestedByUser);

    boolean isIgnored();

    void setIgnored(boolean ignored);

    boolean isQueryable();

    void setQueryable(boolean queryable);

    boolean isInFragment();

    void setInFragment(boolean inFragment);

    List<Shape> getDomainConstraints();

    void setDomainConstraints(List<Shape> domainConstraints);

    Variables getVariables();

    void setVariables(Variables variables);

    /**
     * The property of the defining type that this selection reads; empty without a defining type.
     */
    Optional<PropertyShape> getProperty();

    /**
     * True when the selection has sub-selections.
     */
    boolean isComplexType();
}
