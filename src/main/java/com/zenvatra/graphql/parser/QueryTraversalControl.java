package com.zenvatra.graphql.parser;

import com.zenvatra.graphql.parser.argument.ArgumentConverter;
import com.zenvatra.graphql.parser.argument.ArgumentConverterAware;
import com.zenvatra.graphql.parser.argument.SparqlTemplateArgumentParser;
import com.zenvatra.models.Operation;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.extensions.Order;

import graphql.schema.GraphQLSchema;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiPredicate;

/**
 * The request-independent configuration of a {@link QueryTraversal}: the schemas, the argument
 * converter and the processors that run on arguments and on finished operations.
 */
public class QueryTraversalControl {

    private final SomlSchema somlSchema;
    private final GraphQLSchema graphQlSchema;
    private final ArgumentConverter argumentConverter;
    private final List<ArgumentPostProcessor> argumentPostProcessors = new ArrayList<>();
    private final List<OperationPostProcessor> postProcessors = new ArrayList<>();
    private BiPredicate<OperationPostProcessor, Operation> postProcessorFilter;

    public QueryTraversalControl(SomlSchema somlSchema, GraphQLSchema graphQlSchema, ArgumentConverter argumentConverter) {
        this.somlSchema = somlSchema;
        this.graphQlSchema = graphQlSchema;
        this.argumentConverter = argumentConverter;
        argumentPostProcessors.add(new SparqlTemplateArgumentParser());
        argumentPostProcessors.forEach(processor -> processor.register(argumentConverter));
    }

    public ArgumentConverter getArgumentConverter() {
        return argumentConverter;
    }

    /**
     * Keeps the processors sorted by their {@link Order} value, ascending; unannotated ones run
     * last, and equal values keep the order in which they were added.
     */
    public void addPostProcessor(OperationPostProcessor postProcessor) {
        if (postProcessor instanceof ArgumentConverterAware aware) {
            aware.setArgumentConverter(argumentConverter);
        }
        long order = orderOf(postProcessor);
        int index = 0;
        while (index < postProcessors.size() && orderOf(postProcessors.get(index)) <= order) {
            index++;
        }
        postProcessors.add(index, postProcessor);
    }

    /**
     * A processor runs on an operation only when the predicate accepts the pair; null runs all.
     */
    public void setOperationPostProcessor(BiPredicate<OperationPostProcessor, Operation> postProcessorFilter) {
        this.postProcessorFilter = postProcessorFilter;
    }

    private static long orderOf(OperationPostProcessor postProcessor) {
        Order order = postProcessor.getClass().getAnnotation(Order.class);
        return order == null ? Long.MAX_VALUE : order.value();
    }

    SomlSchema getSomlSchema() {
        return somlSchema;
    }

    GraphQLSchema getGraphQlSchema() {
        return graphQlSchema;
    }

    List<ArgumentPostProcessor> getArgumentPostProcessors() {
        return argumentPostProcessors;
    }

    List<OperationPostProcessor> getPostProcessors() {
        return postProcessors;
    }

    BiPredicate<OperationPostProcessor, Operation> getPostProcessorFilter() {
        return postProcessorFilter;
    }
}
