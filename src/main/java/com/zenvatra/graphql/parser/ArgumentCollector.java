/*
 * Each visit method stores its result in the single value field. Nested values are converted by
 * re-entering the same visitor through collect, which reads that field right after the child's
 * visit. Containers therefore take each child's result before visiting the next child, and assign
 * their own result only after the loop. Because of that one field, an instance converts one value
 * at a time.
 */
package com.zenvatra.graphql.parser;

import graphql.language.ArrayValue;
import graphql.language.BooleanValue;
import graphql.language.EnumValue;
import graphql.language.FloatValue;
import graphql.language.IntValue;
import graphql.language.Node;
import graphql.language.NodeVisitorStub;
import graphql.language.NullValue;
import graphql.language.ObjectField;
import graphql.language.ObjectValue;
import graphql.language.StringValue;
import graphql.language.Value;
import graphql.language.VariableReference;
import graphql.util.TraversalControl;
import graphql.util.TraverserContext;

import com.zenvatra.soaas.common.ObjectsUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Converts a GraphQL value literal into plain Java values: {@code value.accept(null, collector)}
 * walks the whole subtree by itself. Objects become LinkedHashMaps, lists ArrayLists, variables
 * a deep copy of their value from the given map (an object field whose variable the map lacks is
 * left out); every other leaf (string, BigInteger, BigDecimal, boolean, enum name, null) goes
 * through the leaf mapper.
 */
public class ArgumentCollector extends NodeVisitorStub {

    /**
     * Looked up with containsKey, so a key mapped to null still counts as given.
     */
    private final Map<String, Object> variables;
    /**
     * Applied to scalar leaves and null only; maps, lists and variable values bypass it.
     */
    private final Function<Object, Object> leafMapper;
    /**
     * Overwritten by every nested visit, not only the outermost one.
     */
    private Object value;

    public ArgumentCollector(Map<String, Object> variables, Function<Object, Object> leafMapper) {
        this.variables = variables;
        this.leafMapper = leafMapper;
    }

    /**
     * The value of the last visited literal.
     */
    public Object getValue() {
        return value;
    }

    private Object collect(Value<?> node) {
        // The return value of accept is dropped; only the value field carries the result.
        node.accept(null, this);
        return value;
    }

    private TraversalControl leaf(Object leafValue) {
        value = leafMapper.apply(leafValue);
        return TraversalControl.CONTINUE;
    }

    @Override
    public TraversalControl visitObjectValue(ObjectValue node, TraverserContext<Node> context) {
        // Keeps the written field order, e.g. {age: {GT: 30}} becomes {age={GT=30}} with 30 as a
        // BigInteger passed through the leaf mapper.
        Map<String, Object> map = new LinkedHashMap<>();
        for (ObjectField field : node.getObjectFields()) {
            // E.g. {name: $n, age: 3} without n in the map yields {age=3}, with the key absent
            // rather than null. A list item that references a variable is not skipped here; it
            // goes through visitVariableReference.
            if (field.getValue() instanceof VariableReference reference && !variables.containsKey(reference.getName())) {
                continue;
            }
            map.put(field.getName(), collect(field.getValue()));
        }
        // Assigned after the loop because every collect call above overwrote value.
        value = map;
        return TraversalControl.CONTINUE;
    }

    @Override
    public TraversalControl visitArrayValue(ArrayValue node, TraverserContext<Node> context) {
        List<Object> list = new ArrayList<>();
        for (Value<?> item : node.getValues()) {
            list.add(collect(item));
        }
        // Same as for objects: assigned only after all items are collected.
        value = list;
        return TraversalControl.CONTINUE;
    }

    @Override
    public TraversalControl visitVariableReference(VariableReference node, TraverserContext<Node> context) {
        value = ObjectsUtil.deepCopy(variables.get(node.getName()));
        return TraversalControl.CONTINUE;
    }

    @Override
    public TraversalControl visitStringValue(StringValue node, TraverserContext<Node> context) {
        return leaf(node.getValue());
    }

    @Override
    public TraversalControl visitIntValue(IntValue node, TraverserContext<Node> context) {
        return leaf(node.getValue());
    }

    @Override
    public TraversalControl visitFloatValue(FloatValue node, TraverserContext<Node> context) {
        return leaf(node.getValue());
    }

    @Override
    public TraversalControl visitBooleanValue(BooleanValue node, TraverserContext<Node> context) {
        return leaf(node.isValue());
    }

    @Override
    public TraversalControl visitEnumValue(EnumValue node, TraverserContext<Node> context) {
        // The enum name goes to the mapper as a String, e.g. ASC becomes "ASC".
        return leaf(node.getName());
    }

    @Override
    public TraversalControl visitNullValue(NullValue node, TraverserContext<Node> context) {
        // The mapper receives null here, so it has to accept null; with the identity mapper the
        // result stays null.
        return leaf(null);
    }
}
