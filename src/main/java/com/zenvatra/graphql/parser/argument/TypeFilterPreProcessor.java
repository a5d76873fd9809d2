/*
 * Rewrites filter keys recognised by TypeFilterUtil.isIfType, such as _ifPerson, into ordinary
 * filter expressions that constrain the object's type. Each such entry becomes a map that combines
 * the type constraints for the named shape and its ancestors with the user's nested filter, plus a
 * %typeOverride% entry holding the shape. The original keys are then removed and the new
 * expressions merged back through TypeFilterUtil.mergeChanges. Constraints are built once per
 * distinct type property, so only the most derived shape using a given type property contributes
 * one.
 */
package com.zenvatra.graphql.parser.argument;

import com.zenvatra.models.Prefixes;
import com.zenvatra.models.PropertyShape;
import com.zenvatra.models.Shape;
import com.zenvatra.models.SomlSchema;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

public class TypeFilterPreProcessor implements ExpressionPreProcessor {

	@Override
	public void preProcess(Map<String, Object> filters, Shape parentType) {
		SomlSchema schema = parentType.getContainedIn().getContainedIn();
		List<Object> typeFilters = filters.entrySet().stream()
			.filter(entry -> TypeFilterUtil.isIfType(entry.getKey()))
			.map(toTypeFilterExpression(schema))
			.collect(Collectors.toList());

		if (typeFilters.isEmpty()) {
			return;
		}

		// The type keys are removed only after all of them are converted, because the conversion
		// streams over the same entry set.
		filters.keySet().removeIf(TypeFilterUtil::isIfType);
		TypeFilterUtil.mergeChanges(filters, typeFilters);
	}

	private static Function<Map.Entry<String, Object>, Map<String, Object>> toTypeFilterExpression(SomlSchema schema) {
		return entry -> {
			Prefixes prefixes = schema.getPrefixes();
			// Key "_ifPerson" yields type "Person".
			String type = entry.getKey().replace(TypeFilterUtil.TYPE_FILTER, "");
			Shape expectedType = schema.getObjects().get(prefixes.nameToShortIri(type));
			Map<String, Object> typeConstraints = buildTypeConstraints(expectedType);

			Map<String, Object> typedFilter = new LinkedHashMap<>();
			// An empty nested filter yields only the type constraints, while a non-empty one is
			// ANDed with them, e.g. {_ifPerson: {name: {EQ: x}}} becomes {AND: [constraints,
			// {name: {EQ: x}}]}. Non-map values throw IllegalArgumentException.
			if (entry.getValue() instanceof Map) {
				if (((Map<?, ?>) entry.getValue()).isEmpty()) {
					typedFilter.putAll(typeConstraints);
				} else {
					typedFilter.put("AND", Arrays.asList(typeConstraints, entry.getValue()));
				}
				// It is possible that knowing the actual type is needed for parsing the nested expression
				typedFilter.put("%typeOverride%", expectedType);
				return typedFilter;
			}

			throw new IllegalArgumentException("Unexpected filter entry type: " + entry.getValue());
		};
	}

	/**
	 * Zero constraints give an empty map, one is returned as it is, and several are wrapped in
	 * AND.
	 */
	private static Map<String, Object> buildTypeConstraints(Shape expectedType) {
		List<Map<String, Object>> constraints = new ArrayList<>();
		buildTypeConstraints(expectedType, constraints, new LinkedHashSet<>());
		if (constraints.isEmpty()) {
			return Collections.emptyMap();
		}
		if (constraints.size() == 1) {
			return constraints.get(0);
		}

		return Collections.singletonMap("AND", constraints);
	}

	/**
	 * Walks the inheritance chain depth first. processedTypeProps keeps only the first, most
	 * derived, constraint for each type property IRI, but parents are still visited after a
	 * repeat.
	 */
	private static void buildTypeConstraints(Shape expectedType, List<Map<String, Object>> constraints,
											 Set<String> processedTypeProps) {
		if (!processedTypeProps.contains(expectedType.getTypePropIri())) {
			processedTypeProps.add(expectedType.getTypePropIri());
			Map<String, Object> constraint = buildSingleTypeConstraint(expectedType);
			if (!constraint.isEmpty()) {
				constraints.add(constraint);
			}
		}

		for (String parentId : expectedType.getInheritsAsList()) {
			Shape parent = expectedType.getContainedIn().getContainedIn().getObjects().get(parentId);
			buildTypeConstraints(parent, constraints, processedTypeProps);
		}
	}

	/**
	 * One type value gives EQ and several give IN, e.g. [ex:Person] yields {EQ: ex:Person}; a
	 * shape with no types gives no constraint.
	 */
	private static Map<String, Object> buildSingleTypeConstraint(Shape expectedType) {
		List<String> typeAsList = expectedType.getTypeAsList();
		Object typeRestriction = null;
		if (typeAsList.size() == 1) {
			typeRestriction = Collections.singletonMap("EQ", typeAsList.get(0));
		} else if (!typeAsList.isEmpty()) {
			typeRestriction = Collections.singletonMap("IN", typeAsList);
		}

		if (typeRestriction == null) {
			return Collections.emptyMap();
		}
		
		Object restriction = typeRestriction;
		if (!hasScalarTypeProp(expectedType)) {
			// If the typeProp is actually a property with non-scalar type, extend restriction with id
			restriction = Collections.singletonMap("id", typeRestriction);
		}

		return Collections.singletonMap(resolveTypePropName(expectedType), restriction);
	}

	/**
	 * rdf:type, and any type property that is not declared on the shape, count as scalar.
	 */
	private static boolean hasScalarTypeProp(Shape expectedType) {
		String typeProp = expectedType.getTypeProp();
		if (typeProp.equals("rdf:type")) {
			return true;
		}

		Optional<PropertyShape> property = expectedType.getProperty(typeProp);
		return property.map(PropertyShape::isScalarType).orElse(true);
	}

	/**
	 * rdf:type maps to the field name type. Otherwise the declared property's name, or the raw
	 * type property when it is undeclared, is converted through the prefixes.
	 */
	private static String resolveTypePropName(Shape expectedType) {
		String typeProp = expectedType.getTypeProp();
		if (typeProp.equals("rdf:type")) {
			return "type";
		}
		Prefixes prefixes = expectedType.getContainedIn().getContainedIn().getPrefixes();
		return expectedType.getProperty(typeProp)
			.map(PropertyShape::getName)
			.map(prefixes::toName)
			.orElse(prefixes.toName(typeProp));
	}
}
