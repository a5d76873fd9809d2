package com.zenvatra.graphql.parser.argument;

import com.zenvatra.models.PropertyShape;
import com.zenvatra.models.Shape;
import com.zenvatra.models.query.And;
import com.zenvatra.models.query.Exists;
import com.zenvatra.models.query.Expression;
import com.zenvatra.models.query.ExpressionCollection;
import com.zenvatra.models.query.ExpressionTerm;
import com.zenvatra.models.query.ExpressionsFactory;
import com.zenvatra.models.query.InputValueConverter;
import com.zenvatra.models.query.LangFilter;
import com.zenvatra.models.query.Node;
import com.zenvatra.models.query.Not;
import com.zenvatra.models.query.Or;
import com.zenvatra.models.query.Order;
import com.zenvatra.models.query.Value;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * The argument converter of the parser. It registers the parsers of "where" (filter -> expression
 * tree), "orderBy" (-> list of {@link Order}), "lang" (-> {@link LangFilter} on literal fields),
 * "value" (-> "value" node of a literal) and "objects" (mutation input -> changes).
 */
public class DefaultArgumentConverter implements ArgumentConverter {
    private static final String LITERAL = "Literal";
    // set by TypeFilterPreProcessor: the shape the rest of the filter map is read on
    private static final String TYPE_OVERRIDE = "%typeOverride%";
    private static final Set<String> OPERATORS = Set.of("EQ", "NE", "IN", "NIN", "LT", "LTE", "GT", "GTE");

    private final InputValueConverter valueConverter = new InputValueConverter();
    private final Map<String, ArgumentParser> parsers = new HashMap<>();
    private final List<ExpressionPreProcessor> preProcessors = List.of(new TypeFilterPreProcessor());

    public DefaultArgumentConverter() {
        registerArgumentParser("where", this::parseWhere);
        registerArgumentParser("orderBy", (value, context) -> parseOrderBy(value));
        registerArgumentParser("lang", this::parseLang);
        registerArgumentParser("value", this::parseValue);
        registerArgumentParser("objects", this::parseObjects);
    }

    @Override
    public InputValueConverter getValueConverter() {
        return valueConverter;
    }

    @Override
    public void registerArgumentParser(String name, ArgumentParser parser) {
        parsers.put(name, parser);
    }

    @Override
    public Object convert(String name, Object value, ArgumentParserContext parserContext) {
        ArgumentParser parser = parsers.get(name);
        return parser == null ? value : parser.parseArgument(value, parserContext);
    }

    /**
     * The filter applies to the range of an object property, to the Literal shape for a literal
     * property, and to the containing type otherwise (e.g. the operation's own type).
     */
    private Object parseWhere(Object value, ArgumentParserContext context) {
        if (value == null) {
            return null;
        }
        Shape containingType = context.getContainingType();
        Shape target = context.getPropertyShape()
                .map(property -> {
                    if (!property.isScalarType()) {
                        return containingType.getContainedIn().get(property.getRange());
                    }
                    return property.isLiteral() ? containingType.getContainedIn().get(LITERAL) : null;
                })
                .orElse(containingType);
        return toCollection(value, target);
    }

    /**
     * One filter map: a copy of it is pre-processed, then each entry becomes a term of the collection.
     */
    @SuppressWarnings("unchecked")
    private ExpressionCollection toCollection(Object filter, Shape shape) {
        if (!(filter instanceof Map)) {
            throw new IllegalArgumentException("Expected a filter object but got: " + filter);
        }
        Map<String, Object> filters = new LinkedHashMap<>((Map<String, Object>) filter);
        preProcessors.forEach(preProcessor -> preProcessor.preProcess(filters, shape));
        Shape target = filters.remove(TYPE_OVERRIDE) instanceof Shape override ? override : shape;
        ExpressionCollection collection = new ExpressionCollection();
        filters.forEach((key, value) -> collection.addTerm(toTerm(key, value, target)));
        return collection;
    }

    private ExpressionTerm toTerm(String key, Object value, Shape shape) {
        switch (key) {
            case "AND":
                return addEach(new And(), value, shape);
            case "OR":
                return addEach(new Or(), value, shape);
            case "NOT":
                return addEach(new Not(), value, shape);
            case "ID":
                // a single id or a list of ids
                return idNode(shape).append(new ExpressionTerm(value instanceof Collection ? "IN" : "EQ", new Value<>(value)));
            case "id":
                return addOperators(idNode(shape), value, null);
            case "type":
                PropertyShape typeProperty = shape.getProperty(shape.getTypeProp()).orElse(null);
                return addOperators(ExpressionsFactory.node(key, shape, typeProperty), value, null);
            default:
                break;
        }
        PropertyShape property = resolveProperty(key, shape).orElseThrow(() -> new IllegalArgumentException(
                "Unknown filter field '" + key + "' for type " + shape.getId()));
        Node<?> node = ExpressionsFactory.node(key, shape, property);
        if (property.isScalarType()) {
            return addOperators(node, value, property);
        }
        // an object property: its values must match the nested filter
        toCollection(value, shape.getContainedIn().get(property.getRange())).getTerms().forEach(node::append);
        return new Exists().addTerm(node);
    }

    // one term per list element (a single map counts as a list of one): a one-entry map gives its
    // term itself, so AddMinus finds NOT[EXISTS ...] and OR[.., EXISTS ..]; a larger map a collection
    private Expression addEach(Expression expression, Object value, Shape shape) {
        Collection<?> filters = value instanceof Collection<?> list ? list : Collections.singletonList(value);
        filters.forEach(filter -> {
            ExpressionCollection collection = toCollection(filter, shape);
            expression.addTerm(collection.getTerms().size() == 1 ? collection.getTerms().get(0) : collection);
        });
        return expression;
    }

    private static Node<?> idNode(Shape shape) {
        return ExpressionsFactory.node("id", shape, shape.getProperty("id").orElse(null));
    }

    /**
     * One term per operator, e.g. {@code {GT: 1, LT: 5}}; a value that is not a map means EQ.
     * Operands are converted to the property's scalar type, LangFilter operands are kept.
     */
    @SuppressWarnings("unchecked")
    private Node<?> addOperators(Node<?> node, Object value, PropertyShape property) {
        Map<String, Object> operators = value instanceof Map ? (Map<String, Object>) value
                : Collections.singletonMap("EQ", value);
        operators.forEach((operator, operand) -> {
            if (!OPERATORS.contains(operator)) {
                throw new IllegalArgumentException("Unknown filter operator '" + operator + "' for " + node.getName());
            }
            Object converted = property == null || operand instanceof LangFilter ? operand
                    : valueConverter.convert(operand, property.getScalarType());
            node.append(new ExpressionTerm(operator, new Value<>(converted)));
        });
        return node;
    }

    // "name" stands for the shape's name property, other keys are GraphQL names of property ids
    private static Optional<PropertyShape> resolveProperty(String key, Shape shape) {
        if ("name".equals(key) && shape.getName() != null) {
            return shape.getProperty(shape.getName());
        }
        return shape.getProperty(shape.getContainedIn().getContainedIn().getPrefixes().nameToShortIri(key));
    }

    /**
     * {@code {name: ASC, address: {city: DESC}}} gives the orders (name, ascending) and ([address],
     * city, descending); a leaf value other than "DESC" is ascending and is kept as raw value.
     */
    private static Object parseOrderBy(Object value) {
        if (value == null) {
            return null;
        }
        List<Order> orders = new ArrayList<>();
        addOrders(new ArrayList<>(), value, orders);
        return orders;
    }

    @SuppressWarnings("unchecked")
    private static void addOrders(List<String> chain, Object value, List<Order> orders) {
        if (value instanceof Collection<?> values) {
            values.forEach(item -> addOrders(chain, item, orders));
        } else if (value instanceof Map) {
            ((Map<String, Object>) value).forEach((key, item) -> {
                if (item instanceof Map || item instanceof Collection) {
                    List<String> subChain = new ArrayList<>(chain);
                    subChain.add(key);
                    addOrders(subChain, item, orders);
                } else {
                    String rawValue = Objects.toString(item, null);
                    orders.add(new Order(new ArrayList<>(chain), key, !"DESC".equals(rawValue), rawValue));
                }
            });
        } else {
            throw new IllegalArgumentException("Expected an order object but got: " + value);
        }
    }

    /**
     * On a literal field the text becomes a LangFilter whose expression is the "lang" filter on the
     * Literal shape; on any other field it stays text, a preference for the literals below it.
     */
    private Object parseLang(Object value, ArgumentParserContext context) {
        if (value == null || context.getPropertyShape().filter(PropertyShape::isLiteral).isEmpty()) {
            return value;
        }
        LangFilter filter = LangFilter.parse(value.toString());
        Map<String, Object> where = new LinkedHashMap<>();
        where.put("lang", filter);
        filter.setExpression(context.parseNestedArgument(literalShape(context), "where", where));
        return filter;
    }

    /**
     * An operator map on the value of a literal, e.g. {@code {EQ: "Ann"}}, as a "value" node.
     */
    private Object parseValue(Object value, ArgumentParserContext context) {
        if (value == null) {
            return null;
        }
        ExpressionCollection where = context.parseNestedArgument(literalShape(context), "where",
                Collections.singletonMap("value", value));
        return where.getTerms().get(0);
    }

    private static Shape literalShape(ArgumentParserContext context) {
        return context.getContainingType().getContainedIn().get(LITERAL);
    }

    /**
     * Mutation input: one object or a list of them. The mutation parsers remove entries from the
     * maps they read: the traversal hands over the request's value as its own copy.
     */
    @SuppressWarnings("unchecked")
    private Object parseObjects(Object value, ArgumentParserContext context) {
        if (value == null) {
            return null;
        }
        List<Map<String, Object>> objects = value instanceof List ? (List<Map<String, Object>>) value
                : Collections.singletonList((Map<String, Object>) value);
        switch (context.getOperationType()) {
            case CREATE:
                return new CreateMutationArgumentParser(valueConverter, context).readMutationCreate(objects, List.of());
            case UPDATE:
                return new UpdateMutationArgumentParser(valueConverter, context).readMutationUpdate(objects, List.of());
            default:
                return value;
        }
    }
}
