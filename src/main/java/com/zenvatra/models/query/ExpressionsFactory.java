package com.zenvatra.models.query;

import com.zenvatra.models.PropertyShape;
import com.zenvatra.models.Shape;

/**
 * Builds filter expression nodes.
 */
public final class ExpressionsFactory {

    private ExpressionsFactory() {
    }

    /**
     * @return a node with no conditions on property {@code propertyShape} of {@code shape}
     */
    public static <T> Node<T> node(String name, Shape shape, PropertyShape propertyShape) {
        return new Node<>(name, shape, propertyShape);
    }
}
