/*
 * Checks the fields of object literals passed as arguments against the input types declared for
 * them, and reports a WrongType error at each field value that fails. checkArgument treats each
 * element of a list literal as a separate value. checkArgumentValue strips the wrappers from the
 * argument type, looks each field up on the resulting input object and runs the literal check.
 * createValidationMessage names the expected type when extractFieldTypeName finds one, and
 * otherwise uses the localized message held by that field's validation util.
 */
package com.zenvatra.graphql.validator;

import graphql.i18n.I18n;
import graphql.i18n.I18nMsg;
import graphql.language.Argument;
import graphql.language.ArrayValue;
import graphql.language.ObjectField;
import graphql.language.ObjectValue;
import graphql.language.Value;
import graphql.schema.GraphQLArgument;
import graphql.schema.GraphQLEnumType;
import graphql.schema.GraphQLInputObjectField;
import graphql.schema.GraphQLInputObjectType;
import graphql.schema.GraphQLNamedType;
import graphql.schema.GraphQLScalarType;
import graphql.schema.GraphQLType;
import graphql.schema.GraphQLTypeUtil;
import graphql.validation.AbstractRule;
import graphql.validation.ValidationContext;
import graphql.validation.ValidationErrorCollector;
import graphql.validation.ValidationErrorType;

import java.util.Locale;
import java.util.Optional;

/**
 * Validates the fields of object valued arguments against the input types declared for them
 * and reports a {@code WrongType} error for every field whose literal value does not fit.
 */
public class AllArgumentsOfCorrectType extends AbstractRule
{
    /**
     * Marks the wrapper types that extractFieldTypeName unwraps; a wrapper whose string form lacks
     * it is named as it stands.
     */
    private static final String MULTI_VALUE_INPUT_SUFFIX = "_Multi_Value_Input";
    private final I18n i18n = I18n.i18n(I18n.BundleType.Validation, Locale.getDefault());

    public AllArgumentsOfCorrectType(ValidationContext validationContext, ValidationErrorCollector validationErrorCollector)
    {
        super(validationContext, validationErrorCollector);
    }

    // checks each value of the argument, or every element when the value is a list
    public void checkArgument(Argument argument)
    {
        GraphQLArgument fieldArgument = getValidationContext().getArgument();
        Value argVal = argument.getValue();
        if (argVal instanceof ArrayValue)
        {
            for (Value singleValue : ((ArrayValue) argVal).getValues())
            {
                checkArgumentValue(argument, fieldArgument, singleValue);
            }
        }
        else
        {
            checkArgumentValue(argument, fieldArgument, argVal);
        }
    }

    private void checkArgumentValue(Argument argument, GraphQLArgument fieldArgument, Value argVal)
    {
        // Nothing is checked when the context knows no schema argument, or when the value is not
        // an object literal, such as a scalar or a variable.
        if (null != fieldArgument && argVal instanceof ObjectValue)
        {
            for (ObjectField argumentField : ((ObjectValue) argVal).getObjectFields())
            {
                // A new util is made for each field, so each check, and the message read after a
                // failure, use their own instance.
                OntoArgumentValidationUtil validationUtil = new OntoArgumentValidationUtil(argument);
                GraphQLType inputType = fieldArgument.getType();
                String fieldName = argumentField.getName();
                // Strips every non-null and list wrapper, so an argument typed [Filter!]! resolves
                // to Filter before the field lookup.
                while (GraphQLTypeUtil.isNonNull(inputType) || GraphQLTypeUtil.isList(inputType))
                    inputType = GraphQLTypeUtil.unwrapOne(inputType);
                if (inputType instanceof GraphQLInputObjectType)
                {
                    GraphQLInputObjectField inputObjectField = ((GraphQLInputObjectType) inputType).getField(fieldName);
                    // A field that the input type does not declare ends the whole loop, so the
                    // later fields of this object are not checked.
                    if (null == inputObjectField)
                    {
                        return;
                    }
                    inputType = inputObjectField.getType();
                }
                // The value is checked against the field's declared type, or against the stripped
                // argument type when that type is not an input object.
                if (!validationUtil.isValidLiteralValue(argumentField.getValue(), inputType, getValidationContext().getSchema(), getValidationContext().getGraphQLContext(), Locale.getDefault()))
                {
                    String errorMessage = createValidationMessage(argument, argumentField, validationUtil, inputType);
                    addError(ValidationErrorType.WrongType, argumentField.getValue().getSourceLocation(), errorMessage);
                }
            }
        }
    }

    private String createValidationMessage(Argument argument, ObjectField argumentField, OntoArgumentValidationUtil validationUtil, GraphQLType inputType)
    {
        String errorMessage;
        Optional<String> typeName = extractFieldTypeName(inputType);
        if (typeName.isPresent())
        {
            errorMessage = String.format("argument '%s.%s' with value '%s' is not a valid '%s'", argument.getName(), argumentField.getName(), argumentField.getValue(), typeName.get());
        }
        else
        {
            String fieldName = argumentField.getName();
            I18nMsg i18nMsg = validationUtil.getMsgAndArgs();
            // Puts a null in front of the util's message arguments, which moves each existing
            // argument up by one place.
            i18nMsg = i18nMsg.addArgumentAt(0, null);
            // If the formatted text has no '.', the index below becomes 0, and the field name with
            // its dot goes at the very start.
            errorMessage = i18n.msg(i18nMsg.getMsgKey(), i18nMsg.getMsgArguments());
            // insert the field name right after the first '.' of the message
            errorMessage = new StringBuilder(errorMessage).insert(errorMessage.indexOf('.') + 1, fieldName + ".").toString();
        }
        return errorMessage;
    }

    private Optional<String> extractFieldTypeName(GraphQLType inputType)
    {

        // Unwraps only while the wrapper's string form holds the suffix, and stops at the first
        // wrapper without it.
        while (GraphQLTypeUtil.isNonNull(inputType) || GraphQLTypeUtil.isList(inputType))
        {
            if (null != inputType.toString() && !inputType.toString().contains(MULTI_VALUE_INPUT_SUFFIX))
            {
                break;
            }
            else
            {
                inputType = GraphQLTypeUtil.unwrapOne(inputType);
            }
        }
        if (inputType instanceof GraphQLScalarType || inputType instanceof GraphQLEnumType)
        {
            return Optional.of(((GraphQLNamedType) inputType).getName());
        }
        else if (inputType instanceof GraphQLInputObjectType)
        {
            // An input object is named by the type of its "value" field; without that field, the
            // caller uses the localized message instead.
            if(((GraphQLInputObjectType)inputType ).getField("value") !=null)
            {
                return Optional.of(((GraphQLInputObjectType) inputType).getFieldDefinition("value").getType().toString());
            }
            return Optional.empty();
        }
        else
        {
            // Any other type, including a wrapper the loop stopped at, is named by its string
            // form.
            return Optional.of(inputType.toString());
        }
    }
}
