package com.zenvatra.graphql.parser.argument;

import com.zenvatra.models.OperationType;
import com.zenvatra.models.PropertyShape;
import com.zenvatra.models.Shape;
import com.zenvatra.models.query.Arguments;
import com.zenvatra.models.query.Variables;

import java.util.Optional;

/**
 * What an argument parser knows about the argument: the field it belongs to, the shape the field
 * is declared in, the operation type, the field's other (already converted) arguments, the
 * converter and the request variables.
 */
public class ArgumentParserContext {

    private final String fieldName;
    private final OperationType operationType;
    private final Shape containingType;
    private final Arguments arguments;
    private final ArgumentConverter argumentConverter;
    private final Variables variables;

    public ArgumentParserContext(String fieldName, OperationType operationType, Shape containingType,
                                 Arguments arguments, ArgumentConverter argumentConverter, Variables variables) {
        this.fieldName = fieldName;
        this.operationType = operationType;
        this.containingType = containingType;
        this.arguments = arguments;
        this.argumentConverter = argumentConverter;
        this.variables = variables;
    }

    public String getFieldName() {
        return fieldName;
    }

    public OperationType getOperationType() {
        return operationType;
    }

    public Shape getContainingType() {
        return containingType;
    }

    public Arguments getArguments() {
        return arguments;
    }

    public ArgumentConverter getArgumentConverter() {
        return argumentConverter;
    }

    public Variables getVariables() {
        return variables;
    }

    /**
     * @return the property of the containing type the field stands for; empty for an operation's
     * own field or a field the shape does not know
     */
    public Optional<PropertyShape> getPropertyShape() {
        if (containingType == null || containingType.getContainedIn() == null) {
            return Optional.empty();
        }
        String propertyId = containingType.getContainedIn().getContainedIn().getPrefixes().nameToShortIri(fieldName);
        return containingType.getProperty(propertyId);
    }

    /**
     * Converts an argument as if the same field were declared in the given shape (same field name,
     * arguments, converter and variables), e.g. a nested "where" on the range of a property.
     */
    @SuppressWarnings("unchecked")
    public <T> T parseNestedArgument(Shape shape, String name, Object value) {
        ArgumentParserContext nested = new ArgumentParserContext(fieldName, operationType, shape, arguments,
                argumentConverter, variables);
        return (T) argumentConverter.convert(name, value, nested);
    }
}
