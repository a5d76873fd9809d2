package com.zenvatra.graphql.parser;

import com.zenvatra.graphql.parser.argument.ArgumentConverter;
import com.zenvatra.models.PropertyShape;
import com.zenvatra.models.Shape;
import com.zenvatra.models.query.Arguments;

import graphql.language.Field;

import java.util.Optional;

/**
 * Completes the converted arguments of a field, e.g. with defaults the user did not give.
 */
public interface ArgumentPostProcessor {

    /**
     * Called once with the converter of the traversal control, to register argument parsers.
     */
    void register(ArgumentConverter argumentConverter);

    /**
     * Runs on the converted arguments of a field declared in the given shape.
     */
    void process(Arguments arguments, Field field, Shape shape, ArgumentConverter argumentConverter);

    /**
     * The property of the shape that the GraphQL field name stands for.
     */
    static Optional<PropertyShape> resolveProperty(String fieldName, Shape shape) {
        return shape.getProperty(shape.getContainedIn().getContainedIn().getPrefixes().nameToShortIri(fieldName));
    }
}
