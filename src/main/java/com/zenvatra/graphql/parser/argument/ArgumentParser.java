package com.zenvatra.graphql.parser.argument;

/**
 * Converts the raw value of one kind of argument.
 */
@FunctionalInterface
public interface ArgumentParser {

    Object parseArgument(Object value, ArgumentParserContext parserContext);
}
