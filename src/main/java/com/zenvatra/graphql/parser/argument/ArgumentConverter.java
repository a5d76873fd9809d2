package com.zenvatra.graphql.parser.argument;

import com.zenvatra.models.query.InputValueConverter;

/**
 * Converts the raw value of a field argument into its model form through the parser registered
 * for the argument name.
 */
public interface ArgumentConverter {

    /**
     * The converter of input values to the Java types of scalars.
     */
    InputValueConverter getValueConverter();

    /**
     * Registers the parser of the argument with that name, replacing any earlier one.
     */
    void registerArgumentParser(String name, ArgumentParser parser);

    /**
     * @return the value converted by the parser registered for the name, else the value unchanged
     */
    Object convert(String name, Object value, ArgumentParserContext parserContext);
}
