/*
 * Turns a GraphQL request into Operation models, one for each top-level field of the chosen
 * operation definition. String input is first validated against the GraphQL schema; an already
 * parsed Document skips validation. All fields share one QueryTraversal built from the
 * QueryTraversalControl, which also receives the post-processors and filter registered through the
 * fluent methods here. Failures from every field are gathered and thrown together, so a call
 * returns either every operation or none.
 */
package com.zenvatra.graphql.parser;

import com.zenvatra.graphql.parser.argument.ArgumentConverter;
import com.zenvatra.graphql.parser.argument.DefaultArgumentConverter;
import com.zenvatra.graphql.parser.exceptions.InvalidOperationException;
import com.zenvatra.graphql.validator.GraphQlValidator;
import com.zenvatra.graphql.validator.SimpleGraphQlError;
import com.zenvatra.models.BaseOperation;
import com.zenvatra.models.Operation;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.mutation.Mutation;
import com.zenvatra.models.query.QueryParser;
import com.zenvatra.models.query.Variables;
import com.zenvatra.rbac.SecurityContext;
import com.zenvatra.soaas.common.connection.EndpointBuilder;

import graphql.ErrorType;
import graphql.GraphQLError;
import graphql.execution.UnknownOperationException;
import graphql.language.Document;
import graphql.language.Field;
import graphql.language.FragmentDefinition;
import graphql.language.OperationDefinition;
import graphql.schema.GraphQLSchema;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GraphQlQueryParser implements QueryParser {

  private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

  private final QueryTraversalControl control;
  private final GraphQlValidator queryValidator;
  /**
   * Only field that is not final; it is read on every parse call, so setting it affects later
   * parses.
   */
  private Function<String, Mutation> mutationBuilder;

  public GraphQlQueryParser(GraphQLSchema graphQlSchema, SomlSchema somlSchema) {
    this(graphQlSchema, somlSchema, new DefaultArgumentConverter());
  }

  public GraphQlQueryParser(
      GraphQLSchema graphQlSchema, SomlSchema somlSchema, ArgumentConverter argumentConverter) {
    // Used only when the query arrives as a String.
    this.queryValidator = new GraphQlValidator(graphQlSchema);
    this.control = new QueryTraversalControl(somlSchema, graphQlSchema, argumentConverter);
  }

  public ArgumentConverter getArgumentConverter() {
    return control.getArgumentConverter();
  }

  /**
   * Returns this so registrations can be chained.
   */
  public GraphQlQueryParser addOperationPostProcessor(OperationPostProcessor postProcessor) {
    control.addPostProcessor(postProcessor);
    return this;
  }

  public GraphQlQueryParser addOperationPostProcessor(List<OperationPostProcessor> postProcessors) {
    postProcessors.forEach(this::addOperationPostProcessor);
    return this;
  }

  public GraphQlQueryParser setOperationPostProcessorFilter(BiPredicate<OperationPostProcessor, Operation> postProcessorFilter) {
    control.setOperationPostProcessor(postProcessorFilter);
    return this;
  }

  public List<Operation> parse(
      Object queryInput, String operationName, Variables variables, EndpointBuilder endpointBuilder, SecurityContext securityContext) {

    // An invalid query string throws here, before any per-field error collection.
    var parsedQuery = parseGraphQlQuery(queryInput);

    var opDef = getOperation(parsedQuery, operationName);

    // getOperation never returns empty, so this throws only when the top-level selection set holds
    // no Field, for example when it contains only fragment spreads.
    List<Field> queryDefinitions =
        opDef.map(GraphQlQueryParser::getQueries)
            .filter(list -> !list.isEmpty())
            .orElseThrow(notSupportedOperation());

    Map<String, FragmentDefinition> fragments = getFragments(parsedQuery);

    List<Operation> operations = new ArrayList<>(queryDefinitions.size());

    // Cannot fail, since the check above would already have thrown.
    var operationDefinition = opDef.get();
    // Built once and reused for every top-level field of the definition.
    QueryTraversal traversal =
        new QueryTraversal(
            control,
            variables,
            fragments,
            operationDefinition.getVariableDefinitions(),
            endpointBuilder,
            getMutationBuilder(), securityContext);

    OperationDefinition.Operation operation = operationDefinition.getOperation();

    List<GraphQLError> graphQlErrors = new LinkedList<>();

    // Each field is traversed on its own, so one failing field does not stop the others from being
    // checked.
    for (Field queryDefinition : queryDefinitions) {
      try {
        operations.add(traversal.traverse(operation, queryDefinition));
      } catch (InvalidOperationException ioe) {
        graphQlErrors.addAll(ioe.getErrors());
      } catch (RuntimeException re) {
        // Any other runtime failure becomes one validation error carrying only its message; the
        // stack trace goes to the log.
        graphQlErrors.add(
            new SimpleGraphQlError(re.getMessage(), null, ErrorType.ValidationError));
        LOGGER.warn("Failure during query parsing: ", re);
      }
    }

    if (graphQlErrors.isEmpty() ) {

      // Anonymous or blank names become null, for example "  " gives null.
      String opName = StringUtils.trimToNull(opDef.get().getName());

      // Only operations that are BaseOperation instances receive the request's operation name.
      operations.stream().filter(op-> BaseOperation.class.isInstance(op)).forEach(op -> ((BaseOperation) op).setRequestOperationName(opName));

      return operations;

    } else {
      // The message embeds the collected errors in addition to passing them as a list.
      throw new InvalidOperationException("Query parsing error: " + graphQlErrors, graphQlErrors);
    }
  }

  private Supplier<UnsupportedOperationException> notSupportedOperation() {
    // Returned as a Supplier so the exception is created only when orElseThrow needs it.
    return () ->
        new UnsupportedOperationException(
            "This service supports only MUTATION and QUERY operations "
                + "with at least one operation.");
  }

  private Document parseGraphQlQuery(Object queryInput) {
    // A null input fails with this message before any type checks.
    Objects.requireNonNull(queryInput, "Query data is required argument!");

    if (queryInput instanceof Document) {
      return (Document) queryInput;
    } else if (queryInput instanceof String) {
      // Calling toString on a String returns the string itself.
      var validatedQuery = queryValidator.validateQuery(queryInput.toString());

      if (!validatedQuery.isValid()) {
        throw new InvalidOperationException(
            "Invalid query: " + validatedQuery.getErrors(), validatedQuery.getErrors());
      }
      return validatedQuery.getParsedQuery();
    }

    // Any input other than a Document or a String, such as a Map, is rejected.
    throw new IllegalArgumentException("Unsupported query type: " + queryInput.getClass());
  }

  /**
   * A blank name is rejected only when several operations exist. With a blank name, the first
   * definition is taken; otherwise the name must match exactly. A document without operation
   * definitions always throws.
   */
  private static Optional<OperationDefinition> getOperation(
      Document parsedQuery, String operationName) {
    // Runs first so a blank name with two or more definitions throws instead of taking the first
    // one.
    checkIsOperationNameRequired(operationName, parsedQuery);

    // Names are kept only for the error message; when no definition matches, the list holds every
    // name in the document.
    List<String> operationNames = new LinkedList<>();
    for (OperationDefinition def : parsedQuery.getDefinitionsOfType(OperationDefinition.class)) {
      operationNames.add(def.getName());
      // With a blank name the first definition is returned; the pre-check ensures it is the only
      // one.
      if (StringUtils.isBlank(operationName)) {
        return Optional.of(def);
      } else if (Objects.equals(def.getName(), operationName)) {
        return Optional.of(def);
      }
    }

    // Also reached when the document has no operation definitions at all, in which case the listed
    // names are [].
    throw new UnknownOperationException(
        String.format(
            "\"operationName\" : \"%s\" does not match any of the defined operations: %s",
            operationName, operationNames));
  }

  private static void checkIsOperationNameRequired(String operationName, Document document) {
    // A null name with two operations throws here, while a null name with a single operation
    // passes.
    if (StringUtils.isBlank(operationName)
        && document.getDefinitionsOfType(OperationDefinition.class).size() > 1) {
      throw new UnknownOperationException(
          "\"operationName\" is required when multiple operations are passed");
    }
  }

  private static List<Field> getQueries(OperationDefinition operationDefinition) {
    // Keeps only Field selections, so top-level fragment spreads and inline fragments are dropped.
    return operationDefinition.getSelectionSet().getSelectionsOfType(Field.class);
  }

  private static Map<String, FragmentDefinition> getFragments(Document parsedQuery) {
    // Keeps document order; if two fragments share a name, the later definition replaces the
    // earlier one.
    Map<String, FragmentDefinition> fragmentDefinitions = new LinkedHashMap<>();
    for (FragmentDefinition def : parsedQuery.getDefinitionsOfType(FragmentDefinition.class)) {
      fragmentDefinitions.put(def.getName(), def);
    }
    return fragmentDefinitions;
  }

  @Nullable
  public Function<String, Mutation> getMutationBuilder() {
    // May be null when no builder has been set.
    return mutationBuilder;
  }

  public void setMutationBuilder(
      @Nullable Function<String, Mutation> mutationBuilder) {
    this.mutationBuilder = mutationBuilder;
  }
}
