/*
 * Turns the object list of an update mutation into Change records: one per top-level object, plus
 * one per nested update or nested create, all held in an insertion-ordered map keyed by change id.
 * readMutationUpdate reads each object's properties; scalar properties become replace or patch
 * entries, and object properties go through addNestedUpdateChange. That method strips the where,
 * patch, replace and ids keys, narrows the where to each nested type, and then links references,
 * updates existing nested objects or creates new ones. Errors are collected per object and
 * reported after all objects are read, and the graph argument is applied to every change at the
 * end. The changes map is never cleared, so a second call on the same instance returns the earlier
 * changes again.
 */
package com.zenvatra.graphql.parser.argument;

import com.zenvatra.models.OperationType;
import com.zenvatra.models.Prefixes;
import com.zenvatra.models.PropertyShape;
import com.zenvatra.models.Shape;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.mutation.Change;
import com.zenvatra.models.mutation.ChangePreconditions;
import com.zenvatra.models.mutation.IdSelector;
import com.zenvatra.models.mutation.ReferenceId;
import com.zenvatra.models.query.ExpressionValue;
import com.zenvatra.models.query.InputValueConverter;
import com.zenvatra.models.query.SourceLocation;
import com.zenvatra.soaas.common.ObjectsUtil;
import com.zenvatra.soaas.experimental.ExperimentalFeatures;

import static com.zenvatra.graphql.parser.argument.TypeFilterUtil.TYPE_FILTER;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class UpdateMutationArgumentParser {
    private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    private static final String REPLACE = "replace";
    private static final String PATCH = "patch";
    private static final String VALUE = "value";
    private static final String ID = "id";
    private static final String WHERE = "where";
    // References to existing objects given as an id or id list
    private static final String IDS = "ids";

    private final InputValueConverter valueConverter;
    private final ArgumentParserContext parserContext;
    private final SomlSchema schema;
    /**
     * Keyed by change id: a temporary id for updates, or the given or random id for nested
     * creates. Insertion order keeps each parent before the nested changes created while its
     * properties are read. A repeated create id returns the existing Change through
     * computeIfAbsent.
     */
    private final Map<String, Change> changes = new LinkedHashMap<>();
    private final Prefixes prefixes;
    private final LiteralValueHandler literalHandler;

    UpdateMutationArgumentParser(InputValueConverter valueConverter, ArgumentParserContext parserContext) {
        this.valueConverter = valueConverter;
        this.parserContext = parserContext;
        // The schema is two getContainedIn steps above the containing type, so the constructor
        // depends on both levels being set.
        this.schema = parserContext.getContainingType().getContainedIn().getContainedIn();
        this.prefixes = schema.getPrefixes();
        this.literalHandler = new LiteralValueHandler(this.schema, parserContext);
    }

    /**
     * metadata is either empty or indexed in step with mutationProps. A non-empty list shorter
     * than mutationProps fails on get(i).
     */
    List<Change> readMutationUpdate(List<Map<String, Object>> mutationProps, List<Map<String, Object>> metadata) {
        ErrorReporting reporter = new ErrorReporting();
        Shape type = parserContext.getContainingType();
        // The id is extracted once, before the preconditions are stored, so a single id is held as
        // the change id of every object and is no longer inside the shared condition.
        ExpressionValue<Object> whereValue = parserContext.getArguments().getWhere().orElse(null);
        // extractIdFromCondition may strip the id from whereValue in place. It runs once, so every
        // object below shares the already reduced condition.
        String id = extractIdFromCondition(whereValue);
        for (int i = 0; i < mutationProps.size(); i++) {
            Map<String, Object> propertiesMap = mutationProps.get(i);

            Map<String, Object> objectMetadata = metadata.isEmpty() ? Collections.emptyMap() : metadata.get(i);
            ErrorReporting errorReporting = reporter.newRootReporter(objectMetadata);
            // createChange supplies the factory, so the new Change receives the map key as its own
            // change id.
            Change change = changes.computeIfAbsent(ReferenceId.temporaryId(),
                    createChange(OperationType.UPDATE, type, errorReporting.getLocation()));
            // A null parent change and null relation mark this as a root change. Every object gets
            // the same where and extracted id.
            change.setPreconditions(new ChangePreconditions(null, null, whereValue, id));
            readMutationUpdateProperties(change, propertiesMap, errorReporting);
            // An id change is only allowed when the update targets a single entity
            ensureSingleEntityIfEntityIdChange(change, errorReporting);
        }

        // Errors from all objects are reported together, before any result is built.
        reporter.report();

        return buildResult();
    }

    private List<Change> buildResult() {
        // return all changes but pass the graph if explicit
        List<Change> resultChanges = new ArrayList<>(changes.values());
        // When a graph argument is given it is set on every change, nested ones included, not only
        // the top-level ones.
        parserContext.getArguments().getGraph()
                .ifPresent(graph -> resultChanges.forEach(change -> change.setGraph(graph)));
        return resultChanges;
    }

    private static String extractIdFromCondition(ExpressionValue<?> condition) {
        // For where {id: "a"}, ids is ["a"], the id is removed from the condition and "a" is
        // returned. With two or more ids, the condition is untouched and null is returned.
        List<String> ids = IdSelector.collectIds(condition);
        String id = null;
        if (ids.size() == 1) {
            // A single id in the where is taken out of the condition and used as the id of the updated entity
            IdSelector.extractAndRemoveIds(condition);
            id = ids.get(0);
        }
        return id;
    }

    /**
     * Reports an error when the entity id is changed but the update could apply to more than one entity
     * or to no specific entity, which would make it non-deterministic.
     *
     * @param change         the change
     * @param errorReporting the error reporting
     */
    private void ensureSingleEntityIfEntityIdChange(Change change, ErrorReporting errorReporting) {
        Optional<String> newEntityId = change.getNewEntityId();
        if (!newEntityId.isPresent()) {
            return; // no id update - so nothing to check
        }
        // Reads the precondition after any single id was extracted from it.
        ExpressionValue<?> precondition = change.getPreconditions().getPrecondition();
        List<String> collectedIds = IdSelector.collectIds(precondition);
        // For where {id: "a"}, the id was moved to actualChangeId, so collectedIds is empty and
        // the change passes. For ids ["a","b"], the size is 2 and the change fails. A where
        // without ids and no change id also fails.
        if (collectedIds.size() > 1
                // or when not filtering by any id and no update id is set either
                || (collectedIds.isEmpty() && change.getPreconditions().getActualChangeId() == null)) {
            errorReporting.addErrorMessage("mutation.update.nonDeterministicUpdateWithIdChange");
        }
    }

    private void readMutationUpdateProperties(Change change, Map<String, Object> argValues,
                                              ErrorReporting errorReporting) {
        Shape type = change.getShape();
        for (Map.Entry<String, Object> singleValue : argValues.entrySet()) {
            String argumentName = singleValue.getKey();
            ErrorReporting meta = errorReporting.stepIn(argumentName);
            Object value = singleValue.getValue();
            // An unknown property throws at once and aborts the remaining properties and objects.
            // This differs from addErrorMessage, which only collects the error.
            PropertyShape property = type.getProperty(prefixes.nameToShortIri(argumentName))
                    .orElseThrow(() -> errorReporting.createError("Unknown property " + argumentName));

            // The branches are: scalar properties; a single nested object; a non-empty list of
            // nested objects; and null or an empty list, which clears the property.
            if (property.isScalarType()) {
                addScalarValueChange(change, argumentName, value, meta);
            } else if (value instanceof Map) {
                Map<String, Object> objectMap = (Map<String, Object>) value;
                // A single object is wrapped so the same replace-versus-update rule applies as for
                // lists.
                validateForSingleUseOfReplaceTrue(Collections.singletonList(objectMap), meta);
                addNestedUpdateChange(meta, change, objectMap, property);
            } else if (value instanceof List && !((List<?>) value).isEmpty()) {
                List<Map<String, Object>> values = (List<Map<String, Object>>) value;
                validateForSingleUseOfReplaceTrue(values, meta);

                for (int i = 0; i < values.size(); i++) {
                    Map<String, Object> nestedObject = values.get(i);
                    addNestedUpdateChange(meta.stepIn(i), change, nestedObject, property);
                }
            } else if (value == null || value instanceof List) {
                // Set empty list means delete all (compatible with single null value)
                change.deleteAllPropertyValues(property.getName(), meta.getLocationAsList());
            }
        }
    }

    private static void validateForSingleUseOfReplaceTrue(List<Map<String, Object>> values,
                                                          ErrorReporting errorReporting) {
        if (values.isEmpty()) {
            // Nothing to validate
            return;
        }

        // For [{replace: true, ...}, {patch: "x"}], both flags are true and the error is added. A
        // single {replace: true, patch: "x"} also trips it.
        boolean hasReplace = values.stream().anyMatch(hasReplaceTrue());
        boolean hasUpdate = values.stream().anyMatch(isDataUpdate());
        if (hasReplace && hasUpdate) {
            errorReporting.addErrorMessage("mutation.update.cannotUsePatchAndReplace", errorReporting.getProperty());
        }
    }

    private static Predicate<? super Map<String, Object>> isDataUpdate() {
        // A non-null patch or where makes an entry an update of existing data, as opposed to a
        // replace.
        return data -> Objects.nonNull(data.get(PATCH)) || Objects.nonNull(data.get(WHERE));
    }

    private static Predicate<Map<String, Object>> hasReplaceTrue() {
        return data -> Boolean.TRUE.equals(data.get(REPLACE));
    }

    @SuppressWarnings("unchecked")
    private void addNestedUpdateChange(ErrorReporting errorReporting, Change change,
                                       Map<String, Object> nestedObjectMap, PropertyShape propertyShape) {
        // COMPLEX type!!
        Object where = nestedObjectMap.remove(WHERE);
        Object patch = getPatch(nestedObjectMap);
        if (patch != null && where != null) {
            errorReporting.addErrorMessage("mutation.update.cannotUsePatchAndWhere");
            return;
        }
        // The nested shape is looked up by the property's range in the container of the change's
        // shape.
        Shape nestedShape = change.getShape()
                .getContainedIn()
                .get(propertyShape.getRange());
        boolean isSubCreate = where == null && patch == null;
        // Replace is true when replace: true is given explicitly, or for a sub-create on a
        // single-valued property. For example, {Person: {...}} without where or patch on a
        // single-valued property replaces the current value.
        boolean replace = Boolean.TRUE.equals(nestedObjectMap.remove(REPLACE)) ||
                isSubCreate && !propertyShape.isMultivalued();
        String propertyName = propertyShape.getName();
        List<SourceLocation> locationAsList = errorReporting.getLocationAsList();

        // Removed before the emptiness check, so ids alone leaves the map empty.
        Object ids = nestedObjectMap.remove(IDS);
        if (isValidIdsValue(ids)) {
            // Any key left next to ids is a type name with create or update data, which cannot be
            // combined with plain references.
            if (!nestedObjectMap.isEmpty()) {
                errorReporting.stepIn(IDS)
                        .addError("Cannot add references and " + (isSubCreate ? "create" : "update") + " objects");
                return;
            }

            // This is adding references as "id" in the "values" object, i.e.: "{ someObject: { ids: [...] } }"
            ExpressionValue<?> compiledWhere = parseNestedFilter(nestedShape, where);
            addChangeValue(change, propertyName, ids, patch, replace, compiledWhere, locationAsList);
            return;
        }
        // With every key removed, only where, patch or replace was given. This is recorded as a
        // value change with no value.
        if (nestedObjectMap.isEmpty()) {
            // Just a where statement (can be used for just data update or to disconnect data)
            ExpressionValue<?> compiledWhere = parseNestedFilter(nestedShape, where);
            addChangeValue(change, propertyName, null, patch, replace, compiledWhere, locationAsList);
            return;
        }
        // A patch id addresses one object, so it cannot be spread over several type keys.
        if (nestedObjectMap.size() > 1 && patch != null) {
            errorReporting.addErrorMessage("mutation.update.multipleTypesWithPatch",
                    String.join(", ", nestedObjectMap.keySet()));
            return;
        }

        // getPatch already unwrapped a one-element list, so a collection reaching this point has
        // two or more ids.
        if (patch instanceof Collection && ((Collection) patch).size() > 1) {
            errorReporting.addErrorMessage("mutation.update.typesWithMultiplePatch",
                    String.join(", ", nestedObjectMap.keySet()));
            return;
        }

        // Each remaining key names a nested type; its value holds the changes for the objects of that type.
        // The where is narrowed to that type before the nested create or update is processed.
        for (Map.Entry<String, Object> typeData : nestedObjectMap.entrySet()) {
            String typeName = typeData.getKey();
            ErrorReporting meta = errorReporting.stepIn(typeName);
            // The value contains all the changes for this object.
            Object value = typeData.getValue();
            // A non-empty map of properties means a nested create or update; anything else is
            // treated as a connect through the where.
            boolean hasSubChanges = hasChanges(value);
            boolean updateById = Objects.nonNull(patch);
            // The where is narrowed separately for each type name, so one type's filter does not
            // leak into another's.
            Object localWhere = appendTypeFilter(where, typeName, errorReporting,
                    hasSubChanges, updateById);
            ExpressionValue<?> compiledWhere = parseNestedFilter(nestedShape, localWhere);
            ChangePreconditions preconditions = new ChangePreconditions(change, propertyShape,
                    (ExpressionValue<Object>) compiledWhere, (String) patch);
            Optional<String> nestedId = processNestedTypeOperation(meta, preconditions, typeName, value);
            List<SourceLocation> localLocations = meta.getLocationAsList();
            // Only nested creates return an id, and that id is then linked to the parent property
            // as a value.
            nestedId.ifPresent(id -> addChangeValue(change, propertyName, id, patch, replace, null, localLocations));
        }
    }

    private Object getPatch(Map<String, Object> nestedObjectMap) {
        // [x] becomes x, [] becomes null, and lists of two or more ids stay as they are for the
        // caller's checks.
        Object patch = nestedObjectMap.remove(PATCH);
        if (patch instanceof Collection) {
            // No validations at this point
            if (((Collection<?>) patch).size() == 1) {
                patch = ((Collection<?>) patch).iterator().next();
            } else if (((Collection<?>) patch).isEmpty()) {
                patch = null;
            }
        }
        return patch;
    }

    /**
     * Checks if the provided value is a valid IDs value.
     *
     * @param ids the IDs value.
     *
     * @return true
     *         when a collection or a non-blank string, false otherwise
     */
    private static boolean isValidIdsValue(Object ids) {
        // " " gives false, "a" gives true, and any collection, even an empty one, gives true.
        return ids instanceof Collection || ids instanceof String && StringUtils.trimToNull(ids.toString()) != null;
    }

    private boolean hasChanges(Object value) {
        return value instanceof Map && !((Map) value).isEmpty();
    }

    @SuppressWarnings("unchecked")
    private Object appendTypeFilter(Object where, String typeName, ErrorReporting reporting,
                                    boolean hasChanges, boolean updateById) {
        // With data to apply or a patch id, the where is dropped entirely rather than narrowed.
        if (where == null && (hasChanges || updateById)) {
            // No where but changes or a patch id -> no type filter is added
            return null;
        }
        if (where != null && !(where instanceof Map)) {
            throw new IllegalArgumentException("Unsupported 'where' condition for nested update: " + where);
        }
        // For typeName "person" the key is "_ifPerson", which matches the type-filter keys the
        // where parser reads.
        String typeKey = TYPE_FILTER + StringUtils.capitalize(typeName);
        if (where == null) {
            // Empty update -> Just ensure that only objects of the correct type are updated
            Map<String, Object> whereMap = new LinkedHashMap<>();
            // With no where and no changes, only the type filter remains, so only objects of that
            // type are matched.
            whereMap.put(typeKey, Collections.emptyMap());
            return whereMap;
        }

        // Copy the given where so the type filter can be added
        Map<String, Object>  whereMap = (Map<String, Object>) ObjectsUtil.getOrDefault(where, Collections.emptyMap());
        // Copied so the caller's where map, which is shared by every type name in the loop, is not
        // changed.
        whereMap = new LinkedHashMap<>(whereMap);

        Shape shape = getShapeFromTypeKey(typeName, reporting);
        // Abstract or union types keep the where as given, including any type filters in it.
        if (shape.isAbstract() || shape.isUnion()) {
            // Abstract and union types are left without a type filter
            return whereMap;
        }

        // For where {_ifCar: {...}} when updating "person", "Car" is reported as disjoint. Then
        // _ifPerson is added and the next step drops _ifCar.
        if (!whereMap.containsKey(typeKey)) {
            // Report type filters in the where that do not match the updated type
            List<String> types = whereMap.keySet().stream()
                    .filter(key -> key.startsWith(TYPE_FILTER))
                    .map(key -> key.replace(TYPE_FILTER, ""))
                    .collect(Collectors.toList());
            if (!types.isEmpty()) {
                reporting.addErrorMessage("mutation.update.updateDisjointTypes", typeName, String.join(", ", types));
            }
            whereMap.put(typeKey, Collections.emptyMap());
        }
        removeNonMatchingTypes(whereMap, typeKey);

        return whereMap;
    }

    private void removeNonMatchingTypes(Map<String, Object> where, String typeKey) {
        where.keySet().removeIf(key -> {
            if (key.equals(typeKey)) {
                return false;
            } else if (key.startsWith(TYPE_FILTER)) {
                LOGGER.debug("Ignored not applicable '{}' filter as not relevant for the updated '{}' entities",
                        key.replace(TYPE_FILTER, ""), typeKey.replace(TYPE_FILTER, ""));
                return true;
            }
            return false;
        });
    }

    @SuppressWarnings({"SuspiciousMethodCalls", "unchecked"})
    private Optional<String> processNestedTypeOperation(ErrorReporting reporting, ChangePreconditions preconditions,
                                                        String typeName, Object objectData) {
        Change parentChange = preconditions.getParentChange();
        Shape nestedType = getShapeFromTypeKey(typeName, reporting);
        // Without nested properties, the where and patch id are attached to the parent property as
        // a link, with replace always false.
        if (!hasChanges(objectData)) {
            // This is only "connect" behaviour e.g. "{...object: { where: { ... } } }"
            addChangeValue(parentChange, preconditions.getIncomingRelation().getName(), null,
                    preconditions.getActualChangeId(), false, preconditions.getPrecondition(),
                    reporting.getLocationAsList());
            return Optional.empty();
        }

        if (!(objectData instanceof Map)) {
            throw new UnsupportedOperationException("Implement delete all of a certain type");
        }
        Map<String, Object> subValue = (Map<String, Object>) objectData;

        if (preconditions.isSubCreate()) {
            if (nestedType.isAbstract()) {
                reporting.addErrorMessage("mutation.update.cannotCreateAbstract", nestedType.getId());
                return Optional.empty();
            }
            if (nestedType.isUnion()) {
                reporting.addErrorMessage("mutation.update.cannotCreateUnion", nestedType.getId());
                return Optional.empty();
            }
            return createNestedObject(reporting, nestedType, subValue, preconditions);
        }

        // Nested update
        verifyNotInNestedCreate(preconditions, reporting);
        // Nested updates may not set an id on the target object.
        if (subValue.containsKey(ID)) {
            // Not allowing user to set ID for the nested object
            reporting.stepIn(ID).addErrorMessage("mutation.update.nestedIdChangeNotAllowed");
            return Optional.empty();
        }

        // The nested update gets its own Change. Its properties are read recursively, so deeper
        // levels follow the same rules.
        Change nestedChange = changes.computeIfAbsent(ReferenceId.temporaryId(),
                createChange(OperationType.UPDATE, nestedType, reporting.getLocation()));

        // Reuse the preconditions since we update a nested object and thus
        // have the same relation
        nestedChange.setPreconditions(preconditions);
        readMutationUpdateProperties(nestedChange, subValue, reporting);
        return Optional.empty();
    }

    private void verifyNotInNestedCreate(ChangePreconditions preconditions, ErrorReporting reporting) {
        Change parentChange = preconditions.getParentChange();
        if (parentChange != null && parentChange.getType() == OperationType.CREATE) {
            reporting.addError("Nested update inside a nested create is not allowed");
        }
    }

    private Shape getShapeFromTypeKey(String typeName, ErrorReporting reporting) {
        String typeChange = prefixes.nameToShortIri(typeName);
        // A prefixed name such as "ns:Type" is used as is, while a local name is capitalized to
        // match the schema's object keys.
        if (!typeChange.contains(":")) {
            // local object type as capitalized of the change name
            typeChange = StringUtils.capitalize(typeChange);
        }
        Shape nestedType = schema.getObjects().get(typeChange);
        if (nestedType == null) {
            // An unknown type throws at once instead of collecting the error.
            throw reporting.createError("Unknown type: " + typeChange);
        }
        return nestedType;
    }

    private void addChangeValue(Change change, String name, Object value, Object patch, boolean replace,
                                ExpressionValue<?> condition, List<SourceLocation> sourceLocations) {
        // All four keys are always put, even when null, because HashMap accepts null values.
        Map<String, Object> changeMapping = new HashMap<>();
        changeMapping.put(VALUE, value);
        changeMapping.put(PATCH, patch);
        changeMapping.put(REPLACE, replace);
        changeMapping.put(WHERE, condition);
        change.addPropertyFromMap(name, changeMapping, sourceLocations);
    }

    private Optional<String> createNestedObject(ErrorReporting reporting, Shape nestedShape,
                                                Map<String, Object> subObjectData, ChangePreconditions preconditions) {
        Change parentChange = preconditions.getParentChange();
        // The id is removed from the data so it is not read as a property below. Without an id, a
        // random one is used.
        String id = Objects.toString(subObjectData.remove(ID), ReferenceId.randomId());
        boolean nestedUpdateEnabled = ExperimentalFeatures.getFeature(NestedUpdateFeature.class)
                .isNestedCreateEnabled();
        // The check runs after the id was removed, so the input map is altered even when creation
        // is refused.
        if (!nestedUpdateEnabled) {
            reporting.addError(String.format("It is required to use 'patch' or 'where' to update '%s' property!",
                    reporting.getProperty()));
            return Optional.empty();
        }
        // A nested object may not reuse the id of the entity being updated.
        if (parentChange.getEntityId().filter(Predicate.isEqual(id)).isPresent()) {
            reporting.stepIn(ID).addErrorMessage("invalid.idMismatch", id);
            return Optional.empty();
        }

        // Two nested creates with the same id share one Change, and the second one's properties
        // are added to the first.
        Change nestedCreate = changes.computeIfAbsent(id,
                createChange(OperationType.CREATE, nestedShape, reporting.getLocation()));
        // The preconditions of the parent relation are reused for the created sub object
        nestedCreate.setPreconditions(preconditions);
        readMutationUpdateProperties(nestedCreate, subObjectData, reporting);
        return Optional.of(id);
    }

    private void addScalarValueChange(Change change, String name, Object convertedValue,
                                      ErrorReporting errorReporting) {
        // Created objects have no current values, so only plain set values apply.
        if (change.getType() == OperationType.CREATE) {
            addScalarValueChangeForCreate(change, name, convertedValue, errorReporting);
            return;
        }
        // For update we need to ensure that it is handled with ".patch" or ".value" operator
        PropertyShape property = change.getPropertyChangeShape(name);
        if (convertedValue instanceof List) {
            if (((List<?>) convertedValue).isEmpty()) {
                // Empty is "set to null" (so remove all)
                change.replacePropertyValue(name, null, errorReporting.getLocationAsList());
                return;
            }

            int idx = 0;
            for (Object subValue : (List<?>) convertedValue) {
                ErrorReporting reporting = errorReporting.stepIn(idx++);
                // Each list entry is an operator map such as patch or value, checked and extended
                // by the literal handler before it is added.
                Map<String, Object> updatedValue = literalHandler.addLangValueSupportDuringUpdate(
                        (Map<String, Object>) subValue, property, reporting);
                change.addPropertyFromMap(name, updatedValue, reporting.getLocationAsList());
            }
            return;
        }

        if (convertedValue instanceof Map) {
            Map<String, Object> updatedValue = literalHandler.addLangValueSupportDuringUpdate(
                    (Map<String, Object>) convertedValue, property, errorReporting);
            change.addPropertyFromMap(name, updatedValue, errorReporting.getLocationAsList());
        } else {
            // Direct value -> replace the current value
            change.replacePropertyValue(name, convertedValue, errorReporting.getLocationAsList());
        }
    }

    private void addScalarValueChangeForCreate(Change change, String name, Object convertedValue,
                                               ErrorReporting errorReporting) {
        if (convertedValue instanceof List) {
            if (((List<?>) convertedValue).isEmpty()) {
                return;
            }
            List<Object> values = new ArrayList<>();
            List<?> objects = (List<?>) convertedValue;
            for (int i = 0; i < objects.size(); i++) {
                Object subValue = objects.get(i);
                // Wrapped value -> only the plain "value" is accepted on create
                if (subValue instanceof Map) {
                    ((Map<?, ?>) subValue).remove(REPLACE, Boolean.FALSE);
                    if (((Map<?, ?>) subValue).size() != 1) {
                        ErrorReporting reporting = errorReporting.stepIn(i);
                        reporting.stepIn(PATCH).addErrorMessage("mutation.update.cannotUpdateValue",
                                reporting.getProperty(), prefixes.toName(change.getShape().getId()));
                    } else {
                        Object value = ((Map<?, ?>) subValue).get(VALUE);
                        // A value that is itself a list is flattened into the values, and a null
                        // value adds nothing.
                        values.addAll(getAsCollection(value));
                    }
                } else {
                    values.addAll(getAsCollection(subValue));
                }
            }
            // All entries are added in one call, so a list with rejected entries still adds the
            // accepted ones.
            change.addPropertyValue(name, values, errorReporting.getLocationAsList());
        } else if (convertedValue instanceof Map) {
            // Even if a single object is provided this action could only be "set"
            addScalarValueChangeForCreate(change, name, Collections.singletonList(convertedValue), errorReporting);
        } else {
            // Direct scalar values are always simple "set operations"
            change.addPropertyValue(name, convertedValue, errorReporting.getLocationAsList());
        }
    }

    private static Collection<Object> getAsCollection(Object value) {
        if (value instanceof Collection) {
            // Returned as is, not copied, so the caller reads the input collection directly.
            return (Collection<Object>) value;
        }
        if (value != null) {
            return Collections.singleton(value);
        }
        return Collections.emptyList();
    }

    private Function<String, Change> createChange(OperationType operationType, Shape type, SourceLocation location) {
        // The change id comes from the key passed to computeIfAbsent, so each Change carries the
        // id it is stored under.
        return changeId -> new Change(changeId, operationType, type, location, valueConverter);
    }

    // Helper methods for more concise code
    private ExpressionValue<?> parseNestedFilter(Shape shape, Object where) {
        // Nested where arguments are parsed against the nested shape, not the root type.
        return parserContext.parseNestedArgument(shape, WHERE, where);
    }
}
