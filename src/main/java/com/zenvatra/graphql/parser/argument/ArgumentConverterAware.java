package com.zenvatra.graphql.parser.argument;

/**
 * Implemented by processors that need the argument converter; it is set when they are registered.
 */
public interface ArgumentConverterAware {

    void setArgumentConverter(ArgumentConverter argumentConverter);
}
