package com.zenvatra.graphql.parser;

import com.zenvatra.models.Operation;
import com.zenvatra.models.PropertyShape;
import com.zenvatra.models.Selectable;
import com.zenvatra.models.Selection;
import com.zenvatra.models.Shape;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.extensions.Order;
import com.zenvatra.rbac.SecurityContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;

/**
 * FragmentGeneratorPostProcessor - This post processor is responsible for generating fragments for classes
 * with sub classes that have custom property definitions.
 */
@Order(750)
public class FragmentGeneratorPostProcessor implements OperationPostProcessor {

    @Override
    public void postProcess(Operation operation, SecurityContext securityContext) {
        SomlSchema somlSchema = operation.getSchema();
        SelectionBuilder selectionBuilder = new SelectionBuilder(somlSchema);
        if (!somlSchema.getObjects().containsKey(operation.getType())) {
            // DO NOT PROCESS OPERATIONS FOR TYPES THAT ARE NOT DEFINED IN SOML - INTROSPECTION
            return;
        }
        processSelectionsTree(operation, selectionBuilder);
    }

    /**
     * Generates fragments for the given selection if needed and recursively for its queryable sub selections.
     *
     * @param selectable       the selection to process
     * @param selectionBuilder the builder used to create new selections
     */
    private void processSelectionsTree(Selectable selectable, SelectionBuilder selectionBuilder) {
        generateFragmentsIfNeeded(selectable, selectionBuilder);

        // Generate recursively for all query selections
        if (selectable.isComplexType() && selectable.isQueryable()) {
            // Iterates a copy because generating fragments for a child adds new selections to this
            // selection's list. The new fragments are processed inside generateFragmentSelection,
            // not by this loop.
            for (Selectable selection : new ArrayList<>(selectable.getSelections())) {
                processSelectionsTree(selection, selectionBuilder);
            }
        }
    }

    /**
     * Only properties declared on an abstract type are split. A fragment is generated when
     * concrete subtypes redefine the property or live on another service than the defining type.
     */
    private void generateFragmentsIfNeeded(Selectable selectable, SelectionBuilder selectionBuilder) {
        // The type is operation, this has no property definition thereby there is nothing to be processed.
        if (selectable instanceof Operation) return;

        PropertyShape property = selectable.getProperty().orElse(null);

        if (property == null) return;

        Shape shape = selectable.getDefinedInType();
        if (!shape.isAbstract()) {
            return;
        }
        Map<String, PropertyShape> customSubProperties = shape.getPropertyRepresentationInSubTypes(
                property.getName());

        // Empty for the "id" selection, so "id" is fragmented only when a subtype redefines it.
        Set<String> subTypesInDifferentService = getSubTypesWithDifferentServiceForSelection(selectable, shape);

        // Did not find any sub types with custom property representation - return
        // Also return if no subTypes of this class exists on a different service
        if (customSubProperties.isEmpty() && subTypesInDifferentService.isEmpty()) {
            return;
        }

        // A set, so a subtype that both redefines the property and lives on another service counts
        // once. The size comparison with the concrete subtypes relies on that. Its iteration order
        // is unspecified.
        Set<String> totalSubClassesToBeFragmented = new HashSet<>();
        totalSubClassesToBeFragmented.addAll(customSubProperties.keySet());
        totalSubClassesToBeFragmented.addAll(subTypesInDifferentService);

        // A fragment needs to be generated
        LinkedHashSet<Shape> subTypes = shape.getConcreteSubTypes()
                .stream()
                .filter(child -> !child.isSystem() && !child.isSynthetic())
                .collect(Collectors.toCollection(LinkedHashSet::new));

        // Every sub type has to be fragmented, do not return any property from this selection
        if (subTypes.size() == totalSubClassesToBeFragmented.size()) {
            // Remove the responsibility for selection from self, since fragment will be added.
            ((Selection) selectable).setTreeAsNoneQueryable();
        } else if (selectable instanceof Selection) {
            // This is the default selection which is not a fragment
            // set its domain constraints to be all of the sub types that are not fragmented
            ((Selection) selectable).setDomainConstraints(subTypes
                    .stream()
                    .filter(subType -> !totalSubClassesToBeFragmented.contains(subType.getId()))
                    .collect(Collectors.toList()));
        }

        // Groups redefining subtypes by the absolute RDF property they map to. For example, if A
        // and B both map to IRI p and C maps to q, the result is p→[A,B] and q→[C].
        Map<String, List<String>> groupByIri = customSubProperties
                .entrySet()
                .stream()
                .collect(Collectors.groupingBy(entry -> entry.getValue().getAsAbsoluteRdfProp(),
                        Collectors.mapping(Map.Entry::getKey, Collectors.toList())));

        // Remove all entries with a single sub type - they are handled individually at the end
        groupByIri.values().removeIf(types -> types.size() == 1);

        // Collect all the sub types of the same service for one IRI that need a fragment
        List<List<String>> groupsOfTypes = groupByIri.entrySet().stream()
                .flatMap(entry -> asCommonService(entry.getKey(), entry.getValue(), selectionBuilder))
                .map(Pair::getValue)
                .collect(Collectors.toList());

        // Each IRI group is then split by service. Single-member groups are dropped, so those
        // subtypes stay in the remaining set and get their own fragment. For example,
        // p→[A(s1),B(s1),C(s2)] yields [A,B] as one group, and C is handled individually.
        groupsOfTypes.removeIf(list -> list.size() == 1);
        // Remove processed groups
        groupsOfTypes.forEach(totalSubClassesToBeFragmented::removeAll);

        // Group the remaining sub types by service
        Map<String, List<String>> groupsOfTheSameService = totalSubClassesToBeFragmented
                .stream()
                .map(selectionBuilder.getSchema().getObjects()::get)
                // exclude the sub types with custom property representation
                // this will be only the member representations present in different service.
                .filter(type -> type.getServiceAddress() != null)
                .filter(type -> !customSubProperties.containsKey(type.getId()))
                .collect(Collectors.groupingBy(Shape::getServiceAddress,
                        Collectors.mapping(Shape::getId, Collectors.toList())));

        // Remove all with a single representation, it will be handled in the end
        groupsOfTheSameService.values().removeIf(list -> list.size() == 1);
        // Subtypes placed in a multi-member service group are removed here, so each subtype ends
        // up either in exactly one group or in the individual loop.
        groupsOfTheSameService.values().forEach(totalSubClassesToBeFragmented::removeAll);

        // Each group produces one fragment whose primary type is its first member.
        groupsOfTypes.addAll(groupsOfTheSameService.values());

        // Each remaining subtype gets its own fragment. A subtype that already has a same-named
        // selection in the parent is skipped, unless that subtype lives on another service.
        for (String subTypeId : totalSubClassesToBeFragmented) {
            boolean exist = selectable.getParent()
                    .getSelections()
                    .stream()
                    .anyMatch(Selectable.byNameAndParentType(selectable.getName(), subTypeId)) &&
                    !subTypesInDifferentService.contains(subTypeId);

            // A selection for this property and sub type already exists - no fragment for it
            if (exist) continue;

            generateFragmentSelection(selectable, subTypeId, List.of(subTypeId), selectionBuilder);
        }

        for (List<String> subTypeGroup : groupsOfTypes) {
            generateFragmentSelection(selectable, subTypeGroup.get(0), subTypeGroup, selectionBuilder);
        }
    }

    /**
     * generateFragmentSelection
     * <p>
     * This method will create a new inline fragment copy of the given selection
     *
     * @param selectable        - the selection that will be copied
     * @param primaryType       - the primary type of the selection
     * @param domainConstraints - the types for which this fragment is applicable, this should contain the
     *                          primary type
     * @param selectionBuilder  - the builder used to create the new selection
     */
    private void generateFragmentSelection(Selectable selectable, String primaryType, List<String> domainConstraints,
                                           SelectionBuilder selectionBuilder) {
        // The fragment is added to the same parent as the original, which keeps the original's
        // arguments, range check and alias.
        Selection newSelection = selectionBuilder.addSelection(selectable.getName(), primaryType, selectable.getParent()).get();
        newSelection.setArguments(selectable.getArguments());
        newSelection.setRangeCheck(selectable.isRangeCheck());
        newSelection.setAlias(selectable.getAlias());
        newSelection.setDomainConstraints(domainConstraints.stream()
                .map(selectionBuilder.getSchema().getObjects()::get)
                .collect(Collectors.toList()));

        if (selectable.isComplexType()) {
            // Deep copies let the fragment's subtree be changed by later processing without
            // touching the original. Each child is assumed to be a Selection.
            List<Selection> subSelectionsCopy = selectable.getSelections()
                    .stream()
                    .map(Selection.class::cast)
                    .map(Selection::deepCopy)
                    .collect(Collectors.toList());

            // Set the deep copy as selections
            newSelection.setSelections(subSelectionsCopy);

            if (newSelection.isQueryable()) {
                // Process all sub trees in a deep recursive manner
                for (Selectable subSelection : new ArrayList<>(newSelection.getSelections())) {
                    // The copied subtree has to be processed here because the caller's loop
                    // iterates a snapshot that does not contain this new selection.
                    processSelectionsTree(subSelection, selectionBuilder);
                }
            }
        }
    }

    /**
     * Groups a list of type names that all represent a given IRI by their service address.
     * One IRI may be represented by multiple services, for such a sub type list a list is constructed per service.
     *
     * @param key              The RDF path key
     * @param value            list of type names that represent the given property
     * @param selectionBuilder the builder whose schema is used to look up the types
     * @return A sequence of pairs - each pair represent a unique property (key) and set of sub types
     * representing them within the same service.
     */
    private Stream<Pair<String, List<String>>> asCommonService(String key, List<String> value, SelectionBuilder selectionBuilder) {
        // Types without a service address are grouped under "NONE" because Collectors.groupingBy
        // rejects null keys.
        Map<String, List<String>> groupByService = value
                .stream()
                .map(selectionBuilder.getSchema().getObjects()::get)
                .collect(Collectors.groupingBy(type -> Objects.requireNonNullElse(type.getServiceAddress(), "NONE"),
                        Collectors.mapping(Shape::getId, Collectors.toList())));
        return groupByService.values().stream().map(strings -> Pair.of(key, strings));
    }

    /**
     * Retrieves a set of all sub type identifiers that are located in a different service than the given shape.
     * For the "id" selection no sub types are returned.
     *
     * @param selectable the selection being processed
     * @param shape the defining shape of the selectable
     * @return a set of all sub types that should be fragmented
     */
    private Set<String> getSubTypesWithDifferentServiceForSelection(Selectable selectable, Shape shape) {
        Set<String> subTypesInDifferentService;

        if (selectable.getName().equals("id")) {
            subTypesInDifferentService = Collections.emptySet();
        } else {
            // Objects.equals makes two null service addresses count as the same service.
            subTypesInDifferentService = shape
                    .getSubTypes()
                    .stream()
                    .filter(subType -> !Objects.equals(shape.getServiceAddress(), subType.getServiceAddress()))
                    .map(Shape::getId)
                    .collect(Collectors.toSet());
        }

        return subTypesInDifferentService;
    }
}
