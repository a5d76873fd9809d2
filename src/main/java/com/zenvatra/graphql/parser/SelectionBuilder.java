/*
 * Builds Selection nodes for a named field under a parent Selectable, resolving the field's name
 * and defining type against the SOML schema's prefixes and objects. addSelection and
 * addWhereSelection return deferred suppliers, and each supplier call runs pathToSelectable. That
 * method creates a fresh Selection, fills in its type, nullability, service and source location,
 * and hands it to a consumer that adds it to the parent's selection list or where-selection list.
 * Because the work is deferred, every get() on a supplier creates and adds another Selection.
 */
package com.zenvatra.graphql.parser;

import com.zenvatra.models.Prefixes;
import com.zenvatra.models.PropertyShape;
import com.zenvatra.models.Selectable;
import com.zenvatra.models.Selection;
import com.zenvatra.models.Shape;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.query.SourceLocation;

import java.util.LinkedList;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

public class SelectionBuilder {

    private final SomlSchema somlSchema;

    public SelectionBuilder(SomlSchema somlSchema) {
        this.somlSchema = somlSchema;
    }

    /**
     * The parent's list is read when the supplier runs, not when it is created.
     */
    public Supplier<Selection> addSelection(String name, String type, Selectable parent) {
        return () -> {
            return pathToSelectable(name, type, parent, parent.getSelections()::add);
        };
    }

    public Supplier<Selection> addWhereSelection(String name, String type, Selectable parent) {
        return () -> pathToSelectable(name, type, parent, parent.getWhereSelections()::add);
    }

    /**
     * A parentType of "Literal" means the real parent type is read from the parent itself, with
     * the _Mutation_Response or _Subscription marker removed; e.g. a parent of type
     * Person_Mutation_Response resolves to Person.
     */
    Selection pathToSelectable(String nodeName, String parentType, Selectable parent, Consumer<Selection> consumer) {
        String currentParentType = parentType;

        if ("Literal".equals(currentParentType)) {
            currentParentType = parent.getType();
            if (currentParentType.endsWith("_Mutation_Response")) {
                currentParentType = currentParentType.replace("_Mutation_Response", "");
            }

            if (currentParentType.endsWith("_Subscription")) {
                currentParentType = currentParentType.replace("_Subscription", "");
            }

        }

        Selection tempSelection = new Selection();
        tempSelection.setSelections(new LinkedList<>());

        Prefixes prefixes = somlSchema.getPrefixes();

        //name will be always resolved
        String name = nodeName;
        // Names starting with __, the GraphQL introspection fields, keep their raw form; all other
        // names go through the prefix mapping.
        if (!name.startsWith("__")) {
            name = prefixes.toName(nodeName);
        }

        tempSelection.setName(name);

        //find the shape for the parent type
        String parentTypeIri = prefixes.nameToShortIri(currentParentType);
        Shape definedInType = somlSchema.getObjects().get(parentTypeIri);

        tempSelection.setDefinedInType(definedInType);
        tempSelection.setDefinedIn(currentParentType);
        tempSelection.setParent(parent);
        // Generated selections start nullable and not requested by the user, and they inherit the
        // parent's service.
        tempSelection.setNonNullable(false);
        tempSelection.setRequestedByUser(false);
        tempSelection.setService(parent.getService());

        // This read follows the setters above. When the selection has no property, as for
        // __typename, it is typed string and range checking is turned off.
        PropertyShape propertyShape = tempSelection.getProperty().orElse(null);
        if (propertyShape != null) {
            tempSelection.setCollection(propertyShape.isMultivalued());
            if (propertyShape.isLiteral()) {
                tempSelection.setType("Literal");
            } else {
                tempSelection.setType(propertyShape.getRange());
            }
            // A null range check on the property leaves the selection's default in place.
            if (null != propertyShape.getRangeCheck()) {
                tempSelection.setRangeCheck(propertyShape.getRangeCheck());
            }
        }// if __typename
        else {
            tempSelection.setType("string");
            tempSelection.setRangeCheck(false);
        }

        // The location is taken from the first existing sibling selection with the same name that
        // has one, and otherwise from the parent.
        SourceLocation sourceLocation = parent.getSelections().stream()
        		.filter(Selectable.byName(name))
                .map(Selectable::getLocation).filter(Objects::nonNull).findFirst()
                .orElseGet(parent::getLocation);

        tempSelection.setLocation(sourceLocation);
        // The consumer chosen by the caller decides which parent list receives the selection.
        consumer.accept(tempSelection);
        return tempSelection;
    }

    public SomlSchema getSchema() {
        return somlSchema;
    }

}
