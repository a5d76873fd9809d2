/*
 * Handles the args argument of fields backed by a SPARQL template. As an ArgumentParser registered
 * under args, it converts the arguments the user supplied, filling in defaults for the root
 * template and every template it streams. As an ArgumentPostProcessor, it adds an args entry built
 * from defaults when a template field was queried without one. Values are converted recursively by
 * convertTemplateValue according to each key's declared type, so maps and lists keep their shape
 * while leaf values become typed, escaped or boolean values.
 */
package com.zenvatra.graphql.parser.argument;

import com.zenvatra.graphql.parser.ArgumentPostProcessor;
import com.zenvatra.models.PropertyShape;
import com.zenvatra.models.ScalarType;
import com.zenvatra.models.ScalarTypes;
import com.zenvatra.models.Shape;
import com.zenvatra.models.query.Arguments;
import com.zenvatra.models.query.InputValueConverter;
import com.zenvatra.models.templates.Template;
import com.zenvatra.models.templates.TemplateArgs;
import com.zenvatra.soaas.common.SparqlUtil;

import graphql.language.Field;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public class SparqlTemplateArgumentParser implements ArgumentParser, ArgumentPostProcessor {

	@Override
	public Object parseArgument(Object arg, ArgumentParserContext parserContext) {
		// A null argument passes through unchanged; anything other than a map is rejected.
		if (arg == null) {
			return null;
		}
		if (!(arg instanceof Map)) {
			throw new IllegalArgumentException("Template arguments should be a mapping of template keys. Got: " + arg);
		}
		ScalarTypes types = parserContext.getContainingType().getContainedIn().getContainedIn().getTypes();
		InputValueConverter valueConverter = parserContext.getArgumentConverter().getValueConverter();
		Template template = resolveTemplate(parserContext);
		Map<String, Object> arguments = (Map<String, Object>) arg;
		Map<String, Object> result = new LinkedHashMap<>();
		// Converted values are collected separately and then written back over the user's map.
		// Keys with no template definition stay as given, defaults appear as new keys, and the
		// input map itself is modified and returned.
		template.getRootTemplate().streamTemplates().forEach(tmp -> convertTemplateArguments(tmp, arguments, result, valueConverter, types));
		arguments.putAll(result);
		return arguments;
	}

	private void convertTemplateArguments(Template template, Map<String, Object> arguments,
										Map<String, Object> result, InputValueConverter valueConverter,
										ScalarTypes types) {
		// When several templates declare the same key, the first one streamed wins, because later
		// ones skip names already in result. A key with no value and no default is left out.
		for (Map.Entry<String, TemplateArgs> entry : template.getKeys().entrySet()) {
			String name = entry.getKey();
			if (result.containsKey(name)) {
				continue;
			}
			Object value = arguments.getOrDefault(name, entry.getValue().getDefaultValue());
			if (value != null) {
				TemplateArgs templateArgs = entry.getValue();
				result.put(name, convertTemplateValue(value, templateArgs, valueConverter, types));
			}
		}
	}

	/**
	 * The template comes from the field's property, or, when that yields none, from the property
	 * it counts; if neither gives one, parsing fails with IllegalArgumentException.
	 */
	private Template resolveTemplate(ArgumentParserContext parserContext) {
		return parserContext.getPropertyShape().map(PropertyShape::getSparqlTemplate)
			.or(() -> parserContext.getPropertyShape()
				.flatMap(PropertyShape::resolveCountedProperty)
				.map(PropertyShape::getSparqlTemplate))
			.orElseThrow(() -> new IllegalArgumentException(
				"Could not resolve Template instance to parse arguments for " + parserContext.getFieldName()));
	}

	/**
	 * For leaf values, sparql passes the raw value through, and condition becomes a boolean that
	 * is true only for a case-insensitive "true". Any other type is looked up among the schema's
	 * scalar types, falling back to string. String and language-string values are escaped as
	 * SPARQL string literals before conversion.
	 */
	private Object convertTemplateValue(Object value, TemplateArgs templateArgs, InputValueConverter valueConverter, ScalarTypes types) {
		if (value instanceof Map) {
			return processMap((Map<String, Object>) value, templateArgs, valueConverter, types);
		} else if (value instanceof Collection) {
			return processIterable((Collection<Object>) value, templateArgs, valueConverter, types);
		} else {
			String type = templateArgs.getType();
			if ("sparql".equals(type)) {
				return value; // pass the raw sparql string
			} else if ("condition".equals(type)) {
				return Boolean.parseBoolean(Objects.toString(value, "false"));
			} else {
				ScalarType scalarType = types.get(type);
				if (scalarType == null) {
					scalarType = types.get("string");// default type in case template type is not provided
				}
				if (scalarType.is("string") || scalarType.isLangStringSupported()) {
					value = SparqlUtil.escapeStringLiteral(Objects.toString(value));
				}
				return valueConverter.convert(value, scalarType);
			}
		}
	}

	/**
	 * Each entry is converted in place using the nested argument definition for its key.
	 */
	private Map<String, Object> processMap(Map<String, Object> map, TemplateArgs templateArgs, InputValueConverter valueConverter, ScalarTypes types) {
		map.replaceAll((key, value) -> convertTemplateValue(value, templateArgs.getArgsMap().get(key), valueConverter, types));
		return map;
	}

	/**
	 * Lists are converted in place, while other collections, such as sets, are copied into a new
	 * list.
	 */
	private Object processIterable(Collection<Object> iterable, TemplateArgs args, InputValueConverter valueConverter, ScalarTypes types) {
		if (iterable instanceof List) {
			((List<Object>) iterable)
				.replaceAll(obj -> convertTemplateValue(obj, args, valueConverter, types));
			return iterable;
		} else {
			List<Object> copy = new ArrayList<>(iterable.size());
			for (Object item : iterable) {
				copy.add(convertTemplateValue(item, args, valueConverter, types));
			}
			return copy;
		}
	}

	@Override
	public void register(ArgumentConverter argumentConverter) {
		argumentConverter.registerArgumentParser("args", this);
	}

	@Override
	public void process(Arguments arguments, Field field, Shape shape,
									ArgumentConverter argumentConverter) {
		// An explicit args argument is left to parseArgument; only template-backed fields without
		// one receive defaults.
		if (arguments.containsKey("args")) {
			return;
		}
		Optional<PropertyShape> propertyOptional = ArgumentPostProcessor.resolveProperty(field.getName(), shape);
		if (propertyOptional.filter(PropertyShape::isSparqlTemplate).isEmpty()) {
			return;
		}

		ScalarTypes types = shape.getContainedIn().getContainedIn().getTypes();
		InputValueConverter valueConverter = argumentConverter.getValueConverter();
		PropertyShape property = propertyOptional.get();
		Template sparqlTemplate = property.getSparqlTemplate();
		Map<String, Object> args = new LinkedHashMap<>();
		sparqlTemplate.getRootTemplate().streamTemplates().map(Template::getKeys)
			.forEach(templateArgs -> templateArgs.forEach((key, arg) -> {
			if (arg.getDefaultValue() == null) {
				return;
			}
			args.put(key, convertTemplateValue(arg.getDefaultValue(), arg, valueConverter, types));
		}));

		// args is added only when at least one default exists.
		if (!args.isEmpty()) {
			arguments.put("args", args);
		}
	}
}
