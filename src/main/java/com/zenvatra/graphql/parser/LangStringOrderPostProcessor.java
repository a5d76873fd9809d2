package com.zenvatra.graphql.parser;

import com.zenvatra.graphql.parser.argument.ArgumentConverter;
import com.zenvatra.graphql.parser.argument.ArgumentConverterAware;
import com.zenvatra.graphql.parser.argument.ArgumentParserContext;
import com.zenvatra.graphql.parser.exceptions.InvalidOperationException;
import com.zenvatra.graphql.validator.SimpleGraphQlError;
import com.zenvatra.models.ErrorMessages;
import com.zenvatra.models.LangConfig;
import com.zenvatra.models.Operation;
import com.zenvatra.models.OperationType;
import com.zenvatra.models.PropertyShape;
import com.zenvatra.models.Selectable;
import com.zenvatra.models.Selection;
import com.zenvatra.models.Shape;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.query.ExpressionValue;
import com.zenvatra.models.query.LangFilter;
import com.zenvatra.models.query.Order;
import com.zenvatra.models.query.SourceLocation;
import com.zenvatra.rbac.SecurityContext;

import graphql.ErrorType;
import graphql.GraphQLError;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Post processor that adds language specific selections and orders when ordering by language string literals.
 */
@com.zenvatra.models.extensions.Order(600)
public class LangStringOrderPostProcessor implements OperationPostProcessor, ArgumentConverterAware {

    /**
     * Grouping key and alias suffix for tokens that carry no language, so all such tokens share
     * one group and give aliases like "name_other".
     */
    private static final String UNKNOWN_LANG = "other";

    private ArgumentConverter argumentConverter;

    @Override
    public void postProcess(Operation operation, SecurityContext securityContext) {
        // Errors from every ordered selection are gathered first and thrown together, so one
        // request reports all bad language filters at once.
        List<GraphQLError> errors = new ArrayList<>();
        createOrderSelections(operation, errors, new SelectionBuilder(operation.getSchema()));
        if (!errors.isEmpty()) {
            throw new InvalidOperationException("Failed to parse language filter used for literal ordering", errors);
        }
    }

    /**
     * Collects all Selectables and orders and creates a selection to the language string in order to apply the language filter
     * @param selectable the selectable to process
     * @param errors the list of errors, which are to be populated with any exceptions thrown
     * @param selectionBuilder the builder of selections
     */
    private void createOrderSelections(Selectable selectable, List<GraphQLError> errors,
            SelectionBuilder selectionBuilder) {
        // Only selections with an order argument are rewritten, but the recursion below still
        // visits every child.
        if (selectable.getArguments().getOrder().isPresent()) {
            try {
                processSelection(selectable, selectionBuilder);
            } catch (InvalidOperationException ioe) {
                // Only InvalidOperationException is gathered here; any other exception, such as
                // the IllegalArgumentException from splitPerLang, leaves postProcess at once.
                errors.addAll(ioe.getErrors());
            }
        }
        selectable.getSelections().forEach(subSelection ->
                createOrderSelections(subSelection, errors, selectionBuilder));
    }

    /**
     * Finding the selection which have order in its arguments or its sub properties.
     * Parse the setup language filter and add the language string selection.
     * @param selectable the consumed selection
     * @param selectionBuilder built in process
     */
    private void processSelection(Selectable selectable, SelectionBuilder selectionBuilder) {
        //pre-processing of literal property order
        Order literalOrderBy = normalizeLiteralOrderBy(selectable, selectionBuilder.getSchema());
        if (literalOrderBy != null) {
            Selectable currentParentSelection = selectable;
            // Walks the reference chain of the rewritten order downwards; a scalar node keeps the
            // same parent, an object node descends into its selection.
            for (String node: literalOrderBy.getObjectReferenceChain()) {
                currentParentSelection = handleReferenceNode(literalOrderBy, currentParentSelection, node, selectionBuilder);
                // Null means a chain node is not a property of the current type, and the remaining
                // nodes are skipped.
                if (currentParentSelection == null) {
                    return;
                }
            }
        }
    }

    /**
     * Based on the information about the intermediate node, resolve the children Selection or adding order for LangString
     * @param literalOrderBy current selection
     * @param parentSelection parent holding the intermediate node
     * @param node the node name
     * @param selectionBuilder bulider of selections
     * @return the children selection or null if no selection is required
     */
    private Selectable handleReferenceNode(Order literalOrderBy, Selectable parentSelection, String node, SelectionBuilder selectionBuilder) {
        // Resolved against the type the parent is defined in, with "name" mapped as getProperty
        // does.
        Optional<PropertyShape> property = getProperty(parentSelection.getDefinedInType(), node, selectionBuilder.getSchema());
        //check if properties cannot be found
        if (property.isEmpty()) {
            return null;
        }
        PropertyShape propertyShape = property.get();
        if (propertyShape.isScalarType()) {
            if (propertyShape.getScalarType().isLangStringSupported()) {
                //handle language String property using the language filter when ordering
                addLiteralSpecificOrderSelections(literalOrderBy, parentSelection, node, selectionBuilder);
            }
            // A scalar has no sub-selections, so the parent is returned unchanged; language
            // selections were added only if it supports language strings.
            return parentSelection;
        }
        // An existing selection of that name outside a fragment is reused; otherwise one is added,
        // so the order path always has a selection to bind to.
        return parentSelection.getSelections().stream().filter(Selectable.byName(node))
                //ignore fragment selections
                .filter(selection -> !selection.isInFragment()).findFirst()
                //if no such selection exists create it and add it to the parent selection
                .orElseGet(selectionBuilder.addSelection(node, parentSelection.getType(), parentSelection));
    }

    /**
     * Add language specific selections with the filter requested
     * @param literalOrderBy the order by with the filter
     * @param currentParentSelection the current selection holding the language string property
     * @param node the language property name
     * @param selectionBuilder building the selections
     */
    private void addLiteralSpecificOrderSelections(Order literalOrderBy,
            Selectable currentParentSelection, String node, SelectionBuilder selectionBuilder) {
        //handle literal value selection and add alias for every unique language (as every alias is for an actual literal)
        Selection selection = selectionBuilder.addSelection(node, currentParentSelection.getType(), currentParentSelection).get();
        //parsing the language filter config
        SomlSchema somlSchema = selectionBuilder.getSchema();
        // The filter comes from the raw value of the rewritten order, which holds the resolved
        // preference language.
        LangFilter filter = parseLangFilter(literalOrderBy.getRawValue(), selection, somlSchema);
        Selection valueSelection = selectionBuilder.addSelection("value",
                "Literal", selection).get();
        //every language filter should produce a different alias
        List<LangFilter> filterLanguages = splitPerLang(filter, selection, somlSchema);
        //if no language filter was selected
        if (filterLanguages.isEmpty()) {
            // Without any usable filter, a single one parsed from "en~" is used.
            filterLanguages = new ArrayList<>(Collections.singletonList(LangFilter.parseForOrderByLiteral("en~")));
        }
        // Each filter configures the current property/value selection pair; a new pair is added
        // only when another filter follows, so no unconfigured pair is left behind.
        for (Iterator<LangFilter> it = filterLanguages.iterator(); it.hasNext(); ) {
            LangFilter langFilter = it.next();
            //add the suffix of the language for the property aliases
            String langSuffix = getLangSuffix(langFilter.getTokens());
            //use language filter for this particular language
            selection.getArguments().setLangFilter(langFilter);
            //add alias for this particular selection
            selection.setAlias(selection.getName() + "_" + langSuffix);
            // Aliases must match the names splitOrder builds: node "name" with language "en-GB"
            // gives aliases "name_en_GB" and "value_en_GB", the same as its order path
            // "name_en_GB" and property "value_en_GB".
            valueSelection.setAlias("value" + "_" + langSuffix);
            valueSelection.getArguments().setOrderDirection(literalOrderBy.isAscending());
            it.remove();
            //add the relevant selections required to generate proper order by property
            if (it.hasNext()) {
                selection = selectionBuilder.addSelection(node, currentParentSelection.getType(), currentParentSelection).get();
                valueSelection = selectionBuilder.addSelection("value",
                        "Literal", selection).get();
            }
        }
    }

    /**
     * The first token naming a language decides the suffix, with hyphens turned into underscores
     * so it fits an alias: "en-US" gives "en_US", no language gives "other".
     */
    private static String getLangSuffix(Collection<LangFilter.Token> tokens) {
        return tokens.stream()
                .map(LangFilter.Token::getLanguage)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .findFirst()
                .orElse(UNKNOWN_LANG)
                .replace("-", "_");
    }

    /**
     * An alias is generated for each non-excluded language.
     * They should contain non-excluded language otherwise they'd be rejected.
     * We only allow ordering to happen by a single non-excluded language.
     * @param filter language filter
     * @param parent parent selection to attach the filter to
     * @param somlSchema loaded soml schema
     * @return a list of language filters for each individual language
     */
    private List<LangFilter> splitPerLang(LangFilter filter, Selectable parent, SomlSchema somlSchema) {
        // Null comes from parseLangFilter on an empty literal order filter; the caller then falls
        // back to its default.
        if (filter == null) {
            return Collections.emptyList();
        }
        // All tokens of one language, inclusions and exclusions, share a group; a group is removed
        // on first use, so each language yields at most one filter.
        Map<String, List<LangFilter.Token>> groupByLang = filter.getTokens()
                .stream()
                .collect(Collectors.groupingBy(token -> token.getLanguage().orElse(UNKNOWN_LANG)));
        // Groups are taken in the order of their first inclusion token; the stream is lazy, so
        // with limit(1) only the first group that yields a filter is parsed and validated.
        return filter.getTokens().stream()
                .filter(LangFilter.Token::isInclusion)
                .map(token -> groupByLang.remove(token.getLanguage().orElse(UNKNOWN_LANG)))
                .filter(Objects::nonNull)
                .map(v -> {
                    String subToken = LangFilter.Token.toString(v);
                    // A group with no inclusion cannot order anything and is rejected.
                    if (v.stream().allMatch(LangFilter.Token::isExclusion)) {
                        throw new IllegalArgumentException(ErrorMessages.get("query.langString.positiveMatchIsRequired", subToken));
                    }
                    return parseLangFilter(subToken, parent, somlSchema);
                })
                .filter(Objects::nonNull)
                .limit(1)
                .collect(Collectors.toList());
    }

    /**
     * Parsed the language filter arguments for the selectable
     * @param filterValue argument
     * @param selectable to parse its arguments
     * @param somlSchema to load the Literal shape
     * @return the output of the parser
     */
    private LangFilter parseLangFilter(String filterValue, Selectable selectable, SomlSchema somlSchema) {
        // The filter expression is built against the Literal shape, since it applies to the
        // literal value.
        Shape literalShape = somlSchema.getObjects().get("Literal");
        ArgumentParserContext parserContext = new ArgumentParserContext(
                selectable.getName(),
                OperationType.UPDATE,
                literalShape,
                selectable.getArguments(),
                argumentConverter,
                selectable.getVariables());
        // The request's Accept-Language is merged into the filter; an empty result fails with a
        // bare RuntimeException.
        String updatedFilter = LangFilter.prepareForLanguageOrdering(filterValue, selectable.getVariables().getAcceptLanguage())
                .orElseThrow(RuntimeException::new);
        // Null when the prepared filter is empty and the selection orders by a literal.
        LangFilter langFilter = validateAndParseLanguageFilter(updatedFilter, LangFilter::parseForOrderByLiteral, selectable);
        if (langFilter == null) {
            return null;
        }
        // The filter is wrapped as a "lang" entry and converted like a where argument, so it
        // carries the same expression a "where" lang condition would.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("lang", langFilter);
        ExpressionValue<?> expression =
                (ExpressionValue<?>) argumentConverter.convert("where", map, parserContext);
        langFilter.setExpression(expression);
        return langFilter;
    }

    /**
     * Finding the literal property order in the current selection in order to produce the final Order-By object
     * @param selectable is the parsed user query or sub selection
     * @param somlSchema is the parsed shacl
     * @return the new produced order by or null if no such property can be found
     */
    private Order normalizeLiteralOrderBy(Selectable selectable, SomlSchema somlSchema) {
        // This is the selection's own order list and is changed in place below; the empty fallback
        // returns before any change.
        List<Order> orders = selectable.getArguments()
                .getOrder().orElse(Collections.emptyList());
        if (orders.isEmpty()) {
            return null;
        }
        Order literalOrder = findLiteralPropertyOrder(selectable, orders, somlSchema);
        if (literalOrder == null) {
            return null;
        }
        List<String> literalOrderPath = literalOrder.getOrderPath();
        // An empty order path means ordering by the literal value itself, parsed with the general
        // parser; paths use the ordering-specific parser.
        Function<String, LangFilter> langParser = literalOrderPath.isEmpty() ?
                LangFilter::parse : LangFilter::parseForOrderByLiteral;
        // A "dir" entry sets the direction and overrides the literal order's own direction.
        Optional<Order> direction = orders.stream()
                .filter(order -> "dir".equals(order.getProperty()))
                .findFirst();
        boolean isAscending = direction
                .map(Order::isAscending)
                .orElseGet(literalOrder::isAscending);
        //resolve preference language filter and validate it - "@?lang" - lang in order and lang order argument
        String preferenceLang = getLangPreference(selectable, literalOrder, somlSchema)
                .orElse("");
        // Result ignored; called only to fail early on a malformed filter or, outside literal
        // ordering, on a missing language.
        validateAndParseLanguageFilter(preferenceLang, langParser, selectable);
        //construct order by - based on "order" argument, literal property and any order by.
        //Construct an order by that would support the generate configuration.
        int literalOrderIndex = orders.indexOf(literalOrder);
        // New orders go in at the index of the replaced literal order, so the sort priority of the
        // other orders is kept.
        Order updatedLiteralOrder;
        if (direction.isPresent()) {
            Order dir = direction.get();
            // With "dir", the literal order's reference chain is kept as is and the "dir" entry is
            // dropped after insertion.
            updatedLiteralOrder = new Order(literalOrder.getObjectReferenceChain(),
                    "value",
                    isAscending,
                    preferenceLang);
            //order by *direction* as *literal*
            orders.addAll(literalOrderIndex, splitOrder(updatedLiteralOrder, langParser, selectable));
            //remove the direction order
            orders.remove(dir);
        } else {
            //order by *literal property* as *literal property value*
            List<String> propertyPath = resolveParentReferenceChain(selectable, literalOrder, somlSchema);
            // Without "dir", the path depends on whether the holding property is multivalued.
            updatedLiteralOrder = new Order(propertyPath,
                    "value",
                    isAscending,
                    preferenceLang);
            orders.addAll(literalOrderIndex, splitOrder(updatedLiteralOrder, langParser, selectable));
        }
        // Replaced in both branches; the returned order, not the split ones, drives the chain walk
        // in processSelection.
        orders.remove(literalOrder);
        return updatedLiteralOrder;
    }

    /**
     * The holding property is the selection itself for an empty path, else the last path node
     * other than "lang": ["title","lang"] gives "title". A path made only of "lang" throws
     * IllegalArgumentException.
     */
    private List<String> resolveParentReferenceChain(Selectable selectable, Order literalOrder, SomlSchema somlSchema) {
        //finds the property 'holding'
        List<String> literalOrderPath = literalOrder.getOrderPath();
        //use parent reference path not including the parent property that is the direct parent of the literal
        String propertyName;
        if (literalOrderPath.isEmpty()) {
            propertyName = selectable.getName();
        } else {
            propertyName = literalOrderPath.stream()
                    .filter(Predicate.<String>isEqual("lang").negate())
                    .reduce((prev, next) -> next).orElseThrow(IllegalArgumentException::new);
        }
        boolean multiValueProperty = false;
        // "name" counts as single-valued without a schema lookup; any other name the type lacks
        // throws IllegalArgumentException.
        if (!"name".equals(propertyName)) {
            multiValueProperty = getProperty(selectable.getDefinedInType(), propertyName, somlSchema)
                    .map(PropertyShape::isMultivalued)
                    .orElseThrow(IllegalArgumentException::new);
        }
        // Multivalued properties order via the object reference chain, single-valued ones via the
        // full order path.
        return multiValueProperty ? literalOrder.getObjectReferenceChain() : literalOrderPath;
    }

    /**
     * Null gives null; a non-empty filter is parsed, with parse errors turned into validation
     * errors; an empty one gives null for a literal order and an "at least one language" error
     * otherwise.
     */
    private static LangFilter validateAndParseLanguageFilter(String preferenceLang,
            Function<String, LangFilter> langParser, Selectable selectable) {
        if (preferenceLang != null) {
            if (!preferenceLang.isEmpty()) {
                return parserLangFilter(preferenceLang, langParser, selectable.getLocation());
            } else if (!isLiteralOrder(selectable)) {
                throw createValidationError(ErrorMessages.get("query.langString.atLeastOneLangRequired", selectable.getName()),
                        selectable.getLocation());
            }
        }
        return null;
    }

    /**
     * A literal order is one with a null property, like the one findLiteralPropertyOrder adds for
     * a lone "dir".
     */
    private static boolean isLiteralOrder(Selectable selectable) {
        return selectable.getArguments().getOrder()
                .filter(orders -> orders.stream().anyMatch(order -> order.getProperty() == null))
                .isPresent();
    }

    /**
     * (1) separate orderings using multiple inclusions.
     * Currently, we limit the generation to one.
     * (2) extract the language for that particular generation. Multiple ones can use the same. However, if a language is excluded, it will be discarded.
     * The language is used to suffix the object reference (i.e. lang -> lang_en)
     * @param order literal order
     * @param langParser parser of the language filter argument
     * @return a collection of multiple ordering or exactly single one based on the non-excluded language filter
     */
    private static Collection<Order> splitOrder(Order order, Function<String, LangFilter> langParser, Selectable selectable) {
        String rawValue = order.getRawValue();
        // Also true for an empty path; value orders are returned unsplit.
        if (order.getOrderPath().stream().allMatch(Predicate.isEqual("value"))) {
            //if the order property (path) is value then no special differentiation is needed
            return Collections.singletonList(order);
        }
        LangFilter filter = parserLangFilter(rawValue, langParser, selectable.getLocation());
        // Same grouping as splitPerLang, so order names and selection aliases stay in step.
        Map<String, List<LangFilter.Token>> groupByLang = filter.getTokens()
                .stream()
                .collect(Collectors.groupingBy(token -> token.getLanguage().orElse(UNKNOWN_LANG)));
        //for each non-excluded language create an order
        return filter.getTokens().stream()
                .filter(LangFilter.Token::isInclusion)
                .map(token -> groupByLang.remove(token.getLanguage().orElse(UNKNOWN_LANG)))
                .filter(Objects::nonNull)
                .map(v -> {
                    String subToken = LangFilter.Token.toString(v);
                    String langSuffix = getLangSuffix(v);
                    // Chain ["author","name"], property "value", language "en" give chain
                    // ["author","name_en"] and property "value_en". With no inclusion token the
                    // result is empty and the literal order is only removed.
                    return new Order(appendLangToLastElement(order, langSuffix),
                            order.getProperty() + "_" + langSuffix,
                            order.isAscending(), subToken);
                })
                .limit(1)
                .collect(Collectors.toList());
    }

    /**
     * Only IllegalArgumentException from the parser becomes a located validation error; other
     * exceptions pass unchanged.
     */
    private static LangFilter parserLangFilter(String rawValue, Function<String, LangFilter> langParser,
            SourceLocation location) {
        try {
            return langParser.apply(rawValue);
        } catch (IllegalArgumentException iae) {
            throw createValidationError(iae.getMessage(), location);
        }
    }

    /**
     * The outer message is empty; the text lives in the single GraphQL error, which has no
     * location when none is known.
     */
    private static InvalidOperationException createValidationError(String message, SourceLocation location) {
        graphql.language.SourceLocation sourceLocation = null;
        if (location != null) {
            sourceLocation = new graphql.language.SourceLocation(location.getLine(), location.getColumn());
        }
        return new InvalidOperationException("", Collections.singletonList(
                new SimpleGraphQlError(message, sourceLocation == null ?
                        null : Collections.singletonList(sourceLocation), ErrorType.ValidationError)
        ));
    }

    /**
     * Append the language to the last element of the object reference
     * @param order literal order
     * @param lang language
     * @return the path that will be used for a generated order by
     */
    private static List<String> appendLangToLastElement(Order order, String lang) {
        List<String> referenceChain = order.getObjectReferenceChain();
        // An empty chain is returned as the same list; otherwise a new list is built and the
        // original is untouched.
        if (referenceChain.isEmpty()) {
            return referenceChain;
        }
        final String lastNode = referenceChain.get(referenceChain.size() - 1);
        LinkedList<String> references = new LinkedList<>(referenceChain.subList(0, referenceChain.size() - 1));
        references.add(lastNode + "_" + lang);
        return references;
    }

    /**
     * An order on "lang" gives the filter directly; otherwise the nearest "lang" argument up the
     * parents, then the schema fetch setting, with wildcards stripped. Both are then merged with
     * Accept-Language.
     */
    private Optional<String> getLangPreference(Selectable selectable, Order literalOrder, SomlSchema somlSchema) {
        String preferenceLang;
        if ("lang".equals(literalOrder.getProperty())) {
            preferenceLang = literalOrder.getRawValue();
        } else {
            preferenceLang = sanitizeOrderLang(resolveLangPreferenceFilter(selectable)
                    .orElseGet(() -> getSchemaLangPreference(selectable, somlSchema)));
        }
        return LangFilter.prepareForLanguageOrdering(preferenceLang, selectable.getVariables().getAcceptLanguage());
    }

    /**
     * Remove all the '*' from the tokens as they are wildcards in execution not in ordering
     * @param preferenceLang the lang filter argument
     * @return sanitized lang filter
     */
    private static String sanitizeOrderLang(String preferenceLang) {
        // No preference passes through as null to prepareForLanguageOrdering.
        if (preferenceLang == null) {
            return null;
        }
        LangFilter filter = LangFilter.parse(preferenceLang);
        List<LangFilter.Token> tokens = filter.getTokens().stream()
                .filter(token -> token.getType() != LangFilter.TokenType.ANY)
                .collect(Collectors.toList());
        return LangFilter.Token.toString(tokens);
    }

    private String getSchemaLangPreference(Selectable selectable, SomlSchema somlSchema) {
        // Only the root operation walks the order path through the schema; nested selections take
        // the fetch setting of their own property.
        if (selectable instanceof Operation) {
            Optional<List<Order>> orders = selectable.getArguments().getOrder();
            if (orders.isEmpty()) {
                return null;
            }
            Order propertyOrder = findLiteralPropertyOrder(selectable, orders.get(), somlSchema);
            // Checked only when assertions are enabled.
            assert propertyOrder != null : "The literal property order should not be null as we already resolve it";
            //from definedTypeShape with every step start from
            Shape current = selectable.getDefinedInType();
            for (String property: propertyOrder.getOrderPath()) {
                //load the schema to process the soml path
                String defaultPattern = getDefaultPatternForProperty(property);
                // A path node missing from the schema throws IllegalStateException.
                PropertyShape propertyShape = getProperty(current, property, somlSchema)
                        .orElseThrow(IllegalStateException::new);
                if (!propertyShape.isScalarType()) {
                    current = somlSchema.getObjects().get(propertyShape.getRange());
                    continue;
                }
                if (propertyShape.isLiteral() && propertyShape.getScalarType().isLangStringSupported()) {
                    if (propertyShape.getLangConfig() != null) {
                        // A blank fetch setting falls back to the default pattern.
                        return Objects.toString(StringUtils.trimToNull(propertyShape.getLangConfig().getFetch()), defaultPattern);
                    }
                    return defaultPattern;
                }
            }
        }
        // Also reached when the path holds no language string literal.
        return selectable.getProperty().map(PropertyShape::getLangConfig).map(LangConfig::getFetch).orElse(null);
    }

    private static String getDefaultPatternForProperty(String property) {
        // "name" has its own default pattern; all other properties share the second one.
        return "name".equals(property) ? "en~,NONE,~" : "~,NONE";
    }

    /**
     * Priority: an order with an empty path, then one on "lang", then "dir" handling, then the
     * first candidate.
     */
    private Order findLiteralPropertyOrder(Selectable selectable, List<Order> orders, SomlSchema somlSchema) {
        List<Order> literalOrders = orders.stream()
                .filter(isLiteralOrderProperty(selectable, somlSchema))
                .collect(Collectors.toList());
        if (literalOrders.isEmpty()) {
            return null;
        }
        //if any value property exists it should be chosen
        Optional<Order> orderedLiteralProperty = literalOrders.stream()
                .filter(order -> order.getOrderPath().isEmpty())
                .findFirst();
        if (orderedLiteralProperty.isPresent()) {
            return orderedLiteralProperty.get();
        }
        //if language property is present, then this would be the desired property
        Optional<Order> lang = literalOrders.stream()
                .filter(order -> "lang".equals(order.getProperty()))
                .findFirst();
        if (lang.isPresent()) {
            return lang.get();
        }
        //if direction is present and any other element that could be literal except lang, we will use it by default
        Optional<Order> direction = literalOrders.stream()
                .filter(order -> "dir".equals(order.getProperty()))
                .findFirst();
        // With other candidates, "dir" is dropped from them and the first remaining one is taken.
        if (direction.isPresent()) {
            Order dirOrder = direction.get();
            // A lone "dir" gets a literal order with null property inserted before it in the
            // caller's list, so later steps treat it as the literal order and replace it.
            if (literalOrders.size() == 1) {
                //if the direction is used in a ordered by literal property, it will use the default value property
                ArrayList<String> referenceChain = new ArrayList<>(dirOrder.getObjectReferenceChain());
                Order newLiteralOrder = new Order(referenceChain, null, dirOrder.isAscending(), null);
                orders.add(orders.indexOf(dirOrder), newLiteralOrder);
                return newLiteralOrder;
            } else {
                //remove the directive
                literalOrders.remove(dirOrder);
            }
        }
        return literalOrders.get(0);
    }

    private Predicate<Order> isLiteralOrderProperty(Selectable selectable, SomlSchema somlSchema) {
        // A language string selection orders by its own value, so only orders with an empty path
        // qualify.
        if (isLiteralProperty(selectable)) {
            //for order by value, the path is empty as it is applying calculation on the enveloping type
            return order -> order.getOrderPath().isEmpty();
        } else {
            //for order by property, it will go from the predicate to the literal holding property
            return order -> isOrderPathPointingToLiteralProperty(order, selectable.getDefinedInType(), somlSchema);
        }
    }

    /**
     * Object nodes move on to their range shape; the first scalar node decides, and an unknown
     * node gives false.
     */
    private boolean isOrderPathPointingToLiteralProperty(Order order, Shape containedIn, SomlSchema somlSchema) {
        for (String pathNode: order.getOrderPath()) {
            Optional<PropertyShape> propertyShape = getProperty(containedIn, pathNode, somlSchema);
            if (propertyShape.isEmpty()) {
                //ignore cases where the property shape cannot be found
                break;
            }
            PropertyShape property = propertyShape.get();
            if (!property.isScalarType()) {
                containedIn = somlSchema.getObjects().get(property.getRange());
                continue;
            }
            if (property.getScalarType().isLangStringSupported()) {
                return true;
            }
            break;
        }
        return false;
    }

    private Optional<PropertyShape> getProperty(Shape currentType, String propertyName, SomlSchema somlSchema) {
        // "name" maps to the property the shape names as its name, when it has one; other names go
        // through the schema prefixes to a short IRI.
        if ("name".equals(propertyName) && currentType.getName() != null) {
            return currentType.getProperty(currentType.getName());
        } else {
            return currentType.getProperty(somlSchema.getPrefixes().nameToShortIri(propertyName));
        }
    }

    /**
     * The nearest "lang" argument wins, searched from this selection up to the root; its value is
     * used via toString.
     */
    private static Optional<String> resolveLangPreferenceFilter(Selectable selectable) {
        Object langFilterPreference = selectable.getArguments().get("lang");
        if (langFilterPreference != null) {
            return Optional.of(langFilterPreference.toString());
        } else if (selectable.getParent() != null) {
            return resolveLangPreferenceFilter(selectable.getParent());
        } else {
            return Optional.empty();
        }
    }

    private static boolean isLiteralProperty(Selectable current) {
        return current.getProperty()
                .filter(PropertyShape::isScalarType)
                .filter(propertyShape -> propertyShape.getScalarType().isLangStringSupported())
                .isPresent();
    }

    @Override
    public void setArgumentConverter(ArgumentConverter argumentConverter) {
        // Must be set before postProcess, since parseLangFilter converts through it.
        this.argumentConverter = argumentConverter;
    }
}
