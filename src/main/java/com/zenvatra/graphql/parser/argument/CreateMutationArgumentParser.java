/*
 * Turns the input objects of a CREATE mutation into a list of Change records, one for each created
 * object, nested ones included. readMutationCreate gives each top-level object an id (the one
 * supplied or a random one), and readMutationProperties then walks its fields. Scalar properties
 * become property changes, while nested maps or lists of maps go through addNestedChange. That
 * method collects referenced ids, attaches where filters and recursively creates child Changes
 * linked to their parent by preconditions. All changes share one insertion-ordered map keyed by
 * id, which both detects duplicate ids and fixes the output order, and errors are collected in
 * ErrorReporting and reported once at the end.
 */
package com.zenvatra.graphql.parser.argument;

import com.zenvatra.models.OperationType;
import com.zenvatra.models.Prefixes;
import com.zenvatra.models.PropertyShape;
import com.zenvatra.models.Shape;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.mutation.Change;
import com.zenvatra.models.mutation.ChangePreconditions;
import com.zenvatra.models.mutation.PropertyChange;
import com.zenvatra.models.mutation.ReferenceId;
import com.zenvatra.models.query.ExpressionValue;
import com.zenvatra.models.query.InputValueConverter;
import com.zenvatra.models.query.SourceLocation;
import com.zenvatra.soaas.common.ObjectsUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

public class CreateMutationArgumentParser {

	private final InputValueConverter valueConverter;
	private final ArgumentParserContext parserContext;
	private final SomlSchema schema;
	private final Prefixes prefixes;

	private final LiteralValueHandler literalHandler;

	public CreateMutationArgumentParser(InputValueConverter valueConverter, ArgumentParserContext parserContext) {
		this.valueConverter = valueConverter;
		this.parserContext = parserContext;
		// The schema is reached two containment levels above the containing type.
		this.schema = parserContext.getContainingType().getContainedIn().getContainedIn();
		this.prefixes = schema.getPrefixes();
		this.literalHandler = new LiteralValueHandler(schema, parserContext);

		// Only CREATE contexts are accepted; any other operation type fails at construction.
		if (parserContext.getOperationType() != OperationType.CREATE) {
			throw new IllegalArgumentException("Passed none CREATE operation. Cannot process "+ parserContext.getOperationType() + " operations.");
		}
	}

	/**
	 * metadata must either be empty or have an entry at the same index for every object in
	 * mutationProps.
	 */
	List<Change> readMutationCreate(List<Map<String, Object>> mutationProps, List<Map<String, Object>> metadata) {
		Map<String, Change> changes = new LinkedHashMap<>();
		Shape type = parserContext.getContainingType();
		ErrorReporting reporter = new ErrorReporting();
		for (int i = 0; i < mutationProps.size(); i++) {
			Map<String, Object> propertiesMap = mutationProps.get(i);
			Map<String, Object> objectMetadata = metadata.isEmpty() ? Collections.emptyMap() : metadata.get(i);
			ErrorReporting errorReporting = reporter.newRootReporter(objectMetadata);
			// The id key is removed so it is not read as a property, and a missing id gets a
			// random one. If two top-level objects share an id, computeIfAbsent returns the
			// existing Change and the second object's fields are read into it.
			String id = Objects.toString(propertiesMap.remove("id"), ReferenceId.randomId());
			Change change = changes.computeIfAbsent(id, createChange(type, errorReporting.getLocation()));
			readMutationProperties(errorReporting, changes, change, propertiesMap, type);
		}

		// Reporting waits until every object has been read, so errors from all objects are
		// collected first.
		reporter.report();
		return buildResult(changes);
	}

	private List<Change> buildResult(Map<String, Change> changes) {
		List<Change> resultChanges = new ArrayList<>(changes.values());
		// When the arguments name a graph, every resulting change, nested ones included, is
		// assigned to it.
		parserContext.getArguments().getGraph().ifPresent(graph -> resultChanges.forEach(change -> change.setGraph(graph)));
		return resultChanges;
	}

	/**
	 * Argument names are mapped to short IRIs to find the property on the shape. A value that is
	 * neither for a scalar property nor a nested map or list of maps throws
	 * IllegalArgumentException immediately instead of going to the reporter.
	 */
	private void readMutationProperties(ErrorReporting errorReporting, Map<String, Change> changes, Change change,
											   Map<String, Object> argValues, Shape type) {
		for (Map.Entry<String, Object> singleValue : argValues.entrySet()) {
			String argumentName = singleValue.getKey();
			Object convertedValue = singleValue.getValue();
			Optional<PropertyShape> property = type.getProperty(prefixes.nameToShortIri(argumentName));
			ErrorReporting reporting = errorReporting.stepIn(argumentName);
			if (property.filter(PropertyShape::isScalarType).isPresent()) {
				addPropertyChange(change, argumentName, convertedValue, reporting);
			} else if (isNestedMutation(convertedValue)) {
				//Handle nested
				List<String> idList = new ArrayList<>();
				if (convertedValue instanceof Map) {
					idList = addNestedChange(argumentName, reporting, changes, change, (Map<String, Object>) convertedValue);
				} else {
					List<Map<String, Object>> values = (List<Map<String, Object>>) convertedValue;
					for (int i = 0; i < values.size(); i++) {
						Map<String, Object> nestedObject = values.get(i);
						ErrorReporting nextReporting = reporting.stepIn(i);
						idList.addAll(addNestedChange(argumentName, nextReporting, changes, change, nestedObject));
					}
				}

				// Every id returned from the nested objects, whether supplied under ids or
				// generated for a created child, is stored as a value of this property on the
				// parent, linking parent to child.
				idList.forEach(id -> addPropertyChange(change, argumentName, id, reporting));
			} else {
				throw new IllegalArgumentException("Unknown property " + argumentName);
			}
		}
	}
	
	/**
	 * A list counts as nested only when it is non-empty and its first element is a map; an empty
	 * list for a non-scalar property therefore ends in the unknown-property error.
	 */
	private boolean isNestedMutation(Object mutationValue) {
		return mutationValue instanceof List && !((List<?>) mutationValue).isEmpty() && ((List<?>) mutationValue).get(0) instanceof Map
			|| mutationValue instanceof Map;
	}

	/**
	 * The nested map may hold ids (one string or a collection of existing ids to reference), where
	 * (a filter over existing objects), and any other key, which is read as a type name whose
	 * value is one object or a list of objects to create. ids and where are removed first, so the
	 * remaining entries are all type names.
	 */
	private List<String> addNestedChange(String propertyName, ErrorReporting errorReporting,
			Map<String, Change> changes, Change change, Map<String, Object> nestedObjectMap) {
		List<String> idList = new ArrayList<String>();
		Object ids = nestedObjectMap.remove("ids");

		if (ids != null) {
			if (ids instanceof Collection) {
				idList.addAll((Collection<String>) ids);
			} else if (ids instanceof String) {
				idList.add((String) ids);
			}
		}

		Object where = nestedObjectMap.remove("where");
		if (where != null) {
			parseNestedFilter(propertyName, change, where, errorReporting);
		}

		// Do nested creation
		for (Map.Entry<String, Object> nestedOfType : nestedObjectMap.entrySet()) {
			String type = prefixes.nameToShortIri(nestedOfType.getKey());
			// Type names without a prefix colon are capitalized, e.g. person becomes Person.
			if (!type.contains(":")) {
				type = StringUtils.capitalize(type);
			}

			ErrorReporting reporting = errorReporting.stepIn(nestedOfType.getKey());
			if (nestedOfType.getValue() instanceof List) {
				int idx = 0;
				for (Object nestedObject : (List<?>) nestedOfType.getValue()) {
					parseNestedObject(reporting.stepIn(idx++), changes, change, type, propertyName,
						(Map<String, Object>) nestedObject).ifPresent(idList::add);
				}
			} else {
				parseNestedObject(reporting, changes, change, type, propertyName,
					(Map<String, Object>) nestedOfType.getValue()).ifPresent(idList::add);
			}
		}
		return idList;
	}

	private Optional<String> parseNestedObject(ErrorReporting errorReporting, Map<String, Change> changes, Change change,
										String type, String propertyName, Map<String, Object> propertyMap) {
		Shape nestedShape = schema.getObjects().get(type);

		String id = ObjectsUtil.getOrDefaultGet(propertyMap.remove("id"), ReferenceId::randomId).toString();
		// A duplicate id, at top level or nested, is reported and the object is skipped, so it
		// adds no id to the parent.
		if (changes.containsKey(id)) {
			errorReporting.addErrorMessage("mutation.create.duplicateId", id);
			return Optional.empty();
		}

		PropertyShape property = change.getShape().getPropertyOrFail(prefixes.nameToShortIri(propertyName));
		Change nestedChange = changes.computeIfAbsent(id, createChange(nestedShape, errorReporting.getLocation()));
		// The precondition ties the child to its parent Change and the parent's property. The
		// child's own fields are then read recursively, which may add deeper changes to the same
		// map.
		nestedChange.setPreconditions(new ChangePreconditions(change, property, null, null));
		readMutationProperties(errorReporting, changes, nestedChange, propertyMap, nestedShape);
		return Optional.of(id);
	}

	/**
	 * The range shape of the property decides which types may match: abstract or union ranges
	 * expand to the types of all concrete subtypes. The user's filter is wrapped as {AND: [{type:
	 * {IN: types}}, where]}, parsed against the range shape, and stored as an object filter on the
	 * parent change.
	 */
	private void parseNestedFilter(String argName, Change change, Object where, ErrorReporting errorReporting) {
		Optional<PropertyShape> propShape = change.getShape().getProperty(prefixes.nameToShortIri(argName));
		if (!propShape.isPresent()) {
			errorReporting.addErrorMessage("mutation.nonFilterableProperty", argName, change.getShape().getId());
			return;
		}

		Shape nestedShape = change.getShape().getContainedIn().get(propShape.get().getRange());
		List<String> types;
		if (nestedShape.isAbstract() || nestedShape.isUnion()) {
			types = nestedShape.getConcreteSubTypes().stream()
				.flatMap(shape -> shape.getTypeAsList().stream())
				.collect(Collectors.toList());
		} else {
			types = nestedShape.getTypeAsList();
		}

		Map<String, Object> typenameFilter = Collections.singletonMap("type", Collections.singletonMap("IN", types));
		Map<String, Object> typedFilter = Collections.singletonMap("AND",
			Stream.of(typenameFilter, where).collect(Collectors.toList()));
		change.addObjectFilter(argName,
			(ExpressionValue) parserContext.parseNestedArgument(nestedShape, "where", typedFilter));
	}

	/**
	 * A repeated property name on the same Change is handled by its shape: scalar properties
	 * report duplicateProperty, multivalued object properties merge the new value, and
	 * single-valued object properties replace the old one.
	 */
	private void addPropertyChange(Change change, String name, Object convertedValue, ErrorReporting errorReporting) {
		Optional<PropertyChange> extantChange = change.getChanges().stream()
			.filter(propChange -> propChange.getName().equals(name)).findFirst();
		PropertyShape propertyShape = change.getPropertyChangeShape(name);
		// Literal handling runs before the duplicate check, so merged and replaced values have
		// already been processed.
		convertedValue = checkForLiteralValues(convertedValue, propertyShape, errorReporting);
		if (extantChange.isPresent()) {
			if (propertyShape.isScalarType()) {
				errorReporting.addErrorMessage("mutation.create.duplicateProperty", change.getId());
			} else if (propertyShape.isMultivalued()) {
				change.mergePropertyValue(extantChange.get().getName(), convertedValue, errorReporting.getLocation());
			} else {
				change.replacePropertyValue(extantChange.get().getName(), convertedValue, errorReporting.getLocationAsList());
			}
		} else {
			change.addPropertyValue(name, convertedValue, errorReporting.getLocationAsList());
		}
	}

	/**
	 * Map values, alone or inside a collection, are passed to the literal handler for
	 * language-string support; a single map is wrapped in a one-element list and unwrapped again.
	 * For a collection, only its map elements are passed on and returned, and a collection with no
	 * maps is returned unchanged.
	 */
	private Object checkForLiteralValues(Object value, PropertyShape property, ErrorReporting errorReporting) {
		if (value instanceof Map) {
			return literalHandler.addLangValueSupportDuringCreate(Collections.singletonList((Map<String, Object>) value), property, errorReporting).get(0);
		} else if (value instanceof Collection) {
			List<Map<String, Object>> updatedValues = new ArrayList<>(((Collection<?>) value).size());
			for (Object subValue : (Collection<?>) value) {
				if (subValue instanceof Map) {
					updatedValues.add((Map<String, Object>) subValue);
				}
			}

			if (!updatedValues.isEmpty()) {
				return literalHandler.addLangValueSupportDuringCreate(updatedValues, property, errorReporting);
			}
		}

		return value;
	}

	/**
	 * Returns a factory for computeIfAbsent, so a Change is built only when its id is new.
	 */
	private Function<String, Change> createChange(Shape type, SourceLocation location) {
		return changeId -> new Change(changeId, OperationType.CREATE, type, location, valueConverter);
	}
}
