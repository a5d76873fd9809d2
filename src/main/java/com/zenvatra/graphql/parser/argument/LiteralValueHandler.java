package com.zenvatra.graphql.parser.argument;

import com.zenvatra.models.PropertyShape;
import com.zenvatra.models.ScalarType;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.query.InputValueConverter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Checks and converts the literal values of mutation input. A literal is either a plain value or a
 * {@code {value, lang}} map; a "lang" is allowed only on properties whose scalar type supports
 * language strings. Values are converted with the converter's {@link InputValueConverter} and the
 * property's scalar type.
 */
public class LiteralValueHandler {
    private static final String VALUE = "value";
    private static final String LANG = "lang";

    private final InputValueConverter valueConverter;

    /**
     * @param schema        the schema of the mutation; the property's own scalar type is all that is read
     * @param parserContext the context of the mutation argument, whose converter converts the values
     */
    public LiteralValueHandler(SomlSchema schema, ArgumentParserContext parserContext) {
        this.valueConverter = parserContext.getArgumentConverter().getValueConverter();
    }

    /**
     * @param values the {@code {value, lang}} maps given for a property of a created object
     * @return the converted values, in the same order
     */
    public List<Object> addLangValueSupportDuringCreate(List<Map<String, Object>> values, PropertyShape property,
                                                        ErrorReporting errorReporting) {
        List<Object> converted = new ArrayList<>(values.size());
        for (int i = 0; i < values.size(); i++) {
            ErrorReporting reporting = values.size() == 1 ? errorReporting : errorReporting.stepIn(i);
            converted.add(convert(values.get(i), null, property, reporting));
        }
        return converted;
    }

    /**
     * Converts the "value" of an update operator map, e.g. {@code {value: "Ann", lang: "en", replace: true}}.
     * A "lang" of the operator map is moved into each of its values, which gives
     * {@code {value: {value: "Ann", lang: "en"}, replace: true}}.
     *
     * @return a converted copy of the operator map
     */
    public Map<String, Object> addLangValueSupportDuringUpdate(Map<String, Object> operation, PropertyShape property,
                                                               ErrorReporting errorReporting) {
        Map<String, Object> converted = new LinkedHashMap<>(operation);
        Object lang = converted.remove(LANG);
        if (lang != null) {
            checkLang(property, errorReporting);
        }
        if (converted.containsKey(VALUE)) {
            converted.put(VALUE, convert(converted.get(VALUE), lang, property, errorReporting.stepIn(VALUE)));
        }
        return converted;
    }

    private Object convert(Object value, Object lang, PropertyShape property, ErrorReporting errorReporting) {
        if (value instanceof Collection<?> values) {
            List<Object> converted = new ArrayList<>(values.size());
            int index = 0;
            for (Object item : values) {
                converted.add(convert(item, lang, property, errorReporting.stepIn(index++)));
            }
            return converted;
        }
        Object literal = value;
        if (value instanceof Map<?, ?> map) {
            if (map.get(LANG) != null) {
                checkLang(property, errorReporting);
            }
        } else if (value != null && lang != null) {
            Map<String, Object> withLang = new LinkedHashMap<>();
            withLang.put(VALUE, value);
            withLang.put(LANG, lang);
            literal = withLang;
        }
        return property == null ? literal : valueConverter.convert(literal, property.getScalarType());
    }

    private static void checkLang(PropertyShape property, ErrorReporting errorReporting) {
        ScalarType type = property == null ? null : property.getScalarType();
        if (property != null && (type == null || !type.isLangStringSupported())) {
            errorReporting.addErrorMessage("mutation.langNotSupported", property.getName(), property.getRange());
        }
    }
}
