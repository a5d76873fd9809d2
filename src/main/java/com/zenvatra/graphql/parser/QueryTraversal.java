/*
 * Builds one Operation per top-level field in a fixed order. traverse checks the field against the
 * root type, creates the operation, converts its arguments, builds its selection tree recursively,
 * and only then runs the post-processors. Selections are placed through SelectionBuilder against
 * the SOML schema while the matching GraphQL type travels alongside, so fields without a SOML
 * property can still be typed. The request variables and the declared defaults are merged once, in
 * the constructor, into argumentVariables. Both argument collection and the @skip/@include checks
 * read that merged map. Fragment fields are flattened into their parent.
 */
package com.zenvatra.graphql.parser;

import com.zenvatra.graphql.parser.argument.ArgumentConverter;
import com.zenvatra.graphql.parser.argument.ArgumentParserContext;
import com.zenvatra.graphql.parser.exceptions.InvalidOperationException;
import com.zenvatra.graphql.validator.SimpleGraphQlError;
import com.zenvatra.models.BaseOperation;
import com.zenvatra.models.Operation;
import com.zenvatra.models.OperationType;
import com.zenvatra.models.Prefixes;
import com.zenvatra.models.Selection;
import com.zenvatra.models.Shape;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.mutation.Mutation;
import com.zenvatra.models.query.Arguments;
import com.zenvatra.models.query.Variables;
import com.zenvatra.rbac.SecurityContext;
import com.zenvatra.soaas.common.connection.EndpointBuilder;

import graphql.GraphQLContext;
import graphql.execution.conditional.ConditionalNodes;
import graphql.language.Argument;
import graphql.language.DirectivesContainer;
import graphql.language.Field;
import graphql.language.FragmentDefinition;
import graphql.language.FragmentSpread;
import graphql.language.InlineFragment;
import graphql.language.OperationDefinition;
import graphql.language.SelectionSet;
import graphql.language.SourceLocation;
import graphql.language.TypeName;
import graphql.language.Value;
import graphql.language.VariableDefinition;
import graphql.language.VariableReference;
import graphql.schema.GraphQLFieldDefinition;
import graphql.schema.GraphQLFieldsContainer;
import graphql.schema.GraphQLNamedType;
import graphql.schema.GraphQLObjectType;
import graphql.schema.GraphQLSchema;
import graphql.schema.GraphQLType;
import graphql.schema.GraphQLTypeUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiPredicate;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.jetbrains.annotations.Nullable;

/**
 * Turns the top-level fields of one request into operations: builds the selection tree against
 * the SOML and GraphQL schemas, converts the arguments of every field and runs the operation
 * post-processors of the control on the result.
 */
public class QueryTraversal {

    /**
     * E.g. create_Person returns Person_Mutation_Response; removing this suffix gives the name of
     * the shape the mutation works on.
     */
    private static final String MUTATION_RESPONSE = "_Mutation_Response";
    /**
     * Sorted after every other argument by addArguments.
     */
    private static final String OBJECTS = "objects";

    private final QueryTraversalControl control;
    private final SomlSchema schema;
    /**
     * Turns GraphQL type names into the short IRIs used as SOML types.
     */
    private final Prefixes prefixes;
    private final SelectionBuilder selectionBuilder;
    /**
     * Passed unchanged to operations and parser contexts; unlike argumentVariables it lacks the
     * declared defaults.
     */
    private final Variables variables;
    /** The request variables plus the defaults of the variables the request leaves out. */
    private final Map<String, Object> argumentVariables;
    /**
     * Named fragment definitions by name; a spread naming one not in this map is reported as
     * invalid.
     */
    private final Map<String, FragmentDefinition> fragments;
    /**
     * When null, mutations become a plain Mutation.
     */
    private final Function<String, Mutation> mutationBuilder;
    private final SecurityContext securityContext;

    /**
     * The endpoint builder is part of the request but is not used by the traversal itself.
     */
    public QueryTraversal(QueryTraversalControl control, Variables variables, Map<String, FragmentDefinition> fragments,
            List<VariableDefinition> variableDefinitions, EndpointBuilder endpointBuilder,
            @Nullable Function<String, Mutation> mutationBuilder, SecurityContext securityContext) {
        this.control = control;
        this.schema = control.getSomlSchema();
        this.prefixes = schema.getPrefixes();
        this.selectionBuilder = new SelectionBuilder(schema);
        // A null request gets an empty Variables, so operations and argument contexts never
        // receive null.
        this.variables = variables == null ? new Variables() : variables;
        this.fragments = fragments;
        this.mutationBuilder = mutationBuilder;
        this.securityContext = securityContext;
        // A copy, so adding defaults below leaves the request's Variables unchanged.
        this.argumentVariables = new LinkedHashMap<>(this.variables);
        for (VariableDefinition definition : variableDefinitions) {
            // A value given in the request wins. E.g. with $limit: Int = 10, no limit gives 10 and
            // {limit: 5} keeps 5. {limit: null} also counts as given, so the default is not
            // applied.
            if (!argumentVariables.containsKey(definition.getName()) && definition.getDefaultValue() != null) {
                // GraphQL default values are constant literals, so no variable lookup happens
                // while the map is still being filled.
                argumentVariables.put(definition.getName(), collect(definition.getDefaultValue()));
            }
        }
    }

    /**
     * Builds the operation of one top-level field and runs the post-processors on it.
     */
    public Operation traverse(OperationDefinition.Operation kind, Field field) {
        // Subscriptions fail with UnsupportedOperationException rather than with a validation
        // error.
        GraphQLObjectType rootType = switch (kind) {
            case QUERY -> control.getGraphQlSchema().getQueryType();
            case MUTATION -> control.getGraphQlSchema().getMutationType();
            default -> throw new UnsupportedOperationException("Unsupported operation: " + kind);
        };
        // A schema with no mutation type leaves rootType null, and the field is then reported as
        // unknown.
        GraphQLFieldDefinition definition = rootType == null ? null : fieldDefinition(rootType, field.getName());
        if (definition == null) {
            // E.g. "Unknown field 'persons' of the query type".
            throw invalid(field.getSourceLocation(),
                    String.format("Unknown field '%s' of the %s type", field.getName(), kind.name().toLowerCase(Locale.ROOT)));
        }
        // Computed before the operation is created, so an unsupported mutation name fails before
        // mutationBuilder is called.
        OperationType operationType = operationTypeOf(kind, field);

        BaseOperation operation;
        if (kind == OperationDefinition.Operation.QUERY) {
            operation = new BaseOperation();
        } else {
            operation = mutationBuilder != null ? mutationBuilder.apply(field.getName()) : new Mutation();
        }
        // Strips list and non-null wrappers, e.g. [Person] becomes Person.
        GraphQLType returnType = GraphQLTypeUtil.unwrapAll(definition.getType());
        // The cast holds because unwrapAll leaves the innermost named type.
        String type = prefixes.nameToShortIri(((GraphQLNamedType) returnType).getName());
        operation.setSchema(schema);
        operation.setVariables(variables);
        operation.setName(field.getName());
        operation.setAlias(field.getAlias());
        operation.setLocation(toLocation(field.getSourceLocation()));
        operation.setRequestedByUser(true);
        operation.setType(type);
        operation.setDefinedIn(rootType.getName());
        // E.g. query person gives Person, and create_Person gives Person after the suffix is
        // removed. A name missing from getObjects leaves definedInType null, which skips the
        // argument post-processors.
        operation.setDefinedInType(schema.getObjects().get(Strings.CS.removeEnd(type, MUTATION_RESPONSE)));

        // Arguments are converted before the selections are built, and post-processors run only
        // after both, so they see the complete tree.
        addArguments(operation, field, operation.getDefinedInType(), operationType);
        addSelections(field.getSelectionSet(), operation, type, returnType, operationType, false);

        // Read once per operation; a null filter runs every processor.
        BiPredicate<OperationPostProcessor, Operation> filter = control.getPostProcessorFilter();
        // Runs in the list order the control keeps, sorted by Order value.
        for (OperationPostProcessor processor : control.getPostProcessors()) {
            if (filter == null || filter.test(processor, operation)) {
                processor.postProcess(operation, securityContext);
            }
        }
        return operation;
    }

    /**
     * QUERY for queries; for a mutation the word before the first "_" of its name, e.g.
     * "create_Person" is CREATE.
     */
    private OperationType operationTypeOf(OperationDefinition.Operation kind, Field field) {
        if (kind == OperationDefinition.Operation.QUERY) {
            return OperationType.QUERY;
        }
        String name = field.getName();
        // substringBefore returns the whole name when it has no "_". The contains check below
        // rejects that case, e.g. a mutation named just "create" matches no type. "update_Person"
        // gives UPDATE.
        String word = StringUtils.substringBefore(name, "_").toUpperCase(Locale.ROOT);
        for (OperationType type : OperationType.values()) {
            // QUERY is excluded, so a mutation named query_Person is rejected.
            if (type != OperationType.QUERY && type.name().equals(word) && name.contains("_")) {
                return type;
            }
        }
        throw invalid(field.getSourceLocation(), String.format("Unsupported mutation '%s'", name));
    }

    /**
     * Converts the field's arguments into the selectable's arguments, "objects" last since the
     * mutation parsers read the converted "where" and "graph"; then the argument post-processors
     * complete them.
     */
    private void addArguments(Selection selectable, Field field, Shape containingType, OperationType operationType) {
        // Filled in place, so the parsers and post-processors all share this one object.
        Arguments arguments = selectable.getArguments();
        ArgumentConverter converter = control.getArgumentConverter();
        List<Argument> ordered = new ArrayList<>(field.getArguments());
        // false sorts before true and List.sort is stable, so (objects, where, graph) becomes
        // (where, graph, objects).
        ordered.sort(Comparator.comparing(argument -> OBJECTS.equals(argument.getName())));
        for (Argument argument : ordered) {
            Value<?> value = argument.getValue();
            // A variable the request does not give, and without default, leaves the argument out
            if (value instanceof VariableReference reference && !argumentVariables.containsKey(reference.getName())) {
                continue;
            }
            // Each context gets the same arguments object, so a parser sees every argument
            // converted before it. It receives the request variables without defaults.
            ArgumentParserContext context = new ArgumentParserContext(field.getName(), operationType, containingType,
                    arguments, converter, variables);
            arguments.put(argument.getName(), converter.convert(argument.getName(), collect(value), context));
        }
        if (containingType != null) {
            // Runs only for fields whose declaring shape is known; processors may add or change
            // entries, e.g. defaults.
            control.getArgumentPostProcessors().forEach(processor -> processor.process(arguments, field, containingType, converter));
        }
    }

    private void addSelections(SelectionSet selectionSet, Selection parent, String parentType, GraphQLType graphQlParent,
            OperationType operationType, boolean inFragment) {
        if (selectionSet == null) {
            // Leaf fields have no selection set.
            return;
        }
        for (graphql.language.Selection<?> node : selectionSet.getSelections()) {
            // @skip(if: true) and @include(if: false) leave the field, fragment or spread out
            if (!new ConditionalNodes().shouldInclude((DirectivesContainer<?>) node, argumentVariables,
                    control.getGraphQlSchema(), GraphQLContext.getDefault())) {
                continue;
            }
            if (node instanceof Field field) {
                addField(field, parent, parentType, graphQlParent, operationType, inFragment);
            } else if (node instanceof InlineFragment fragment) {
                // Inline and named fragments share one path, so their fields attach to the same
                // parent as sibling fields.
                addFragment(fragment.getTypeCondition(), fragment.getSelectionSet(), parent, parentType, graphQlParent, operationType);
            } else if (node instanceof FragmentSpread spread) {
                FragmentDefinition fragment = fragments.get(spread.getName());
                if (fragment == null) {
                    throw invalid(spread.getSourceLocation(), String.format("Unknown fragment '%s'", spread.getName()));
                }
                addFragment(fragment.getTypeCondition(), fragment.getSelectionSet(), parent, parentType, graphQlParent, operationType);
            }
        }
    }

    /**
     * The fragment's fields go to the same parent, typed by the type condition (the parent's type
     * when there is none).
     */
    private void addFragment(TypeName typeCondition, SelectionSet selectionSet, Selection parent, String parentType,
            GraphQLType graphQlParent, OperationType operationType) {
        if (typeCondition != null) {
            // Fields inside the fragment are placed in the shape of the condition, e.g. ... on
            // Student { grade } resolves grade against Student.
            parentType = prefixes.nameToShortIri(typeCondition.getName());
            graphQlParent = control.getGraphQlSchema().getType(typeCondition.getName());
        }
        // Only the fragment's direct fields are flagged: addField passes false to their children.
        addSelections(selectionSet, parent, parentType, graphQlParent, operationType, true);
    }

    private void addField(Field field, Selection parent, String parentType, GraphQLType graphQlParent,
            OperationType operationType, boolean inFragment) {
        Selection selection = selectionBuilder.addSelection(field.getName(), parentType, parent).get();
        selection.setRequestedByUser(true);
        selection.setAlias(field.getAlias());
        // The location stays unset when the parser recorded none.
        if (field.getSourceLocation() != null) {
            selection.setLocation(toLocation(field.getSourceLocation()));
        }
        selection.setInFragment(inFragment);

        GraphQLFieldDefinition definition = fieldDefinition(graphQlParent, field.getName());
        // An unknown field or a parent type without fields gives null here, and the children then
        // get a null GraphQL parent.
        GraphQLType graphQlType = definition == null ? null : GraphQLTypeUtil.unwrapAll(definition.getType());
        // No SOML property, e.g. a child of a mutation response: the GraphQL type names the shape
        if (selection.getProperty().isEmpty() && graphQlType instanceof GraphQLObjectType objectType) {
            // E.g. in create_Person { person { id } }, person has no SOML property on the response
            // type, so its GraphQL type [Person] makes the selection's type Person.
            selection.setType(prefixes.nameToShortIri(objectType.getName()));
        }

        // Nested arguments are converted against the shape that declares the selection, not the
        // operation's shape.
        addArguments(selection, field, selection.getDefinedInType(), operationType);
        addSelections(field.getSelectionSet(), selection, selection.getType(), graphQlType, operationType, false);
    }

    /**
     * The field of a GraphQL type, including the introspection fields; null when unknown.
     */
    private GraphQLFieldDefinition fieldDefinition(GraphQLType parent, String name) {
        GraphQLSchema graphQlSchema = control.getGraphQlSchema();
        return switch (name) {
            // The introspection fields are checked first, because they are not fields of the
            // parent type itself; __typename is valid under any type.
            case "__typename" -> graphQlSchema.getIntrospectionTypenameFieldDefinition();
            case "__schema" -> graphQlSchema.getIntrospectionSchemaFieldDefinition();
            case "__type" -> graphQlSchema.getIntrospectionTypeFieldDefinition();
            default -> parent instanceof GraphQLFieldsContainer container ? container.getFieldDefinition(name) : null;
        };
    }

    private Object collect(Value<?> value) {
        // A new collector per value, since one collector keeps a single result. The identity
        // mapper leaves leaves as String, BigInteger, BigDecimal or Boolean for the argument
        // parsers.
        ArgumentCollector collector = new ArgumentCollector(argumentVariables, Function.identity());
        value.accept(null, collector);
        return collector.getValue();
    }

    private static com.zenvatra.models.query.SourceLocation toLocation(SourceLocation location) {
        // A null location maps to null.
        return location == null ? null : new com.zenvatra.models.query.SourceLocation(location.getLine(), location.getColumn());
    }

    private static InvalidOperationException invalid(SourceLocation location, String message) {
        // The same message becomes the exception message and a single validation error carrying
        // the location.
        return new InvalidOperationException(message, List.of(SimpleGraphQlError.newValidationError(location, message)));
    }
}
