package com.zenvatra.graphql.validator;

import graphql.language.Argument;
import graphql.validation.ArgumentValidationUtil;

/**
 * The library's argument validation utility, created per checked object field by
 * {@link AllArgumentsOfCorrectType}, which reads its message and arguments after a failed check.
 */
public class OntoArgumentValidationUtil extends ArgumentValidationUtil {

    public OntoArgumentValidationUtil(Argument argument) {
        super(argument);
    }
}
