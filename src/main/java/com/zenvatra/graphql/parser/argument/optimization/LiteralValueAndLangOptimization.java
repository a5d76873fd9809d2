package com.zenvatra.graphql.parser.argument.optimization;

import com.zenvatra.models.ScalarType;
import com.zenvatra.models.query.ExpressionCollection;
import com.zenvatra.models.query.ExpressionTerm;
import com.zenvatra.models.query.ExpressionsFactory;
import com.zenvatra.models.query.InputValueConverter;
import com.zenvatra.models.query.LangFilter;
import com.zenvatra.models.query.Node;
import com.zenvatra.models.query.TraversalControl;
import com.zenvatra.models.query.Value;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Folds a lang filter of one exact language into the value filter of a literal property:
 * {@code title[lang[EQ en], value[EQ "Hi"]]} becomes {@code value[EQ {value="Hi", lang=en}]}, each
 * value converted as a literal of the property's scalar type. Any other node is left as it is.
 */
public class LiteralValueAndLangOptimization extends AbstractFilterOptimization {

    private final InputValueConverter converter;

    public LiteralValueAndLangOptimization(InputValueConverter converter) {
        this.converter = converter;
    }

    @Override
    public TraversalControl visit(Node<?> node, OptimizationContext context) {
        // the node's conditions, nested collections flattened: exactly a "lang" and a "value" node
        List<ExpressionTerm> terms = conditions(node);
        if (node.getPropertyShape() == null || terms == null || terms.size() != 2) {
            return TraversalControl.CONTINUE;
        }
        Node<?> langNode = findNode(terms, "lang");
        Node<?> valueNode = findNode(terms, "value");
        String language = langNode == null ? null : exactLanguage(langNode);
        List<ExpressionTerm> valueTerms = valueNode == null ? null : conditions(valueNode);
        if (language == null || valueTerms == null || valueTerms.isEmpty()
                || !valueTerms.stream().allMatch(term -> "EQ".equals(term.getName()))) {
            return TraversalControl.CONTINUE;
        }

        // a new node with new terms: the parsed terms may be shared by copied selections
        ScalarType type = node.getPropertyShape().getScalarType();
        Node<?> merged = ExpressionsFactory.node(valueNode.getName(), valueNode.getShape(), valueNode.getPropertyShape());
        for (ExpressionTerm term : valueTerms) {
            Map<String, Object> literal = new LinkedHashMap<>();
            literal.put("value", unwrap(term.getValue()));
            literal.put("lang", language);
            merged.append(new ExpressionTerm(term.getName(), new Value<>(converter.convert(literal, type))));
        }
        context.replaceCurrentWith(merged);
        return TraversalControl.CONTINUE;
    }

    /**
     * The language L when the node is {@code lang[EQ filter]} and the filter is one inclusion of
     * the exact tag L; null otherwise.
     */
    private static String exactLanguage(Node<?> langNode) {
        List<ExpressionTerm> terms = conditions(langNode);
        if (terms == null || terms.size() != 1 || !"EQ".equals(terms.get(0).getName())
                || !(unwrap(terms.get(0).getValue()) instanceof LangFilter filter)
                || filter.getTokens().size() != 1) {
            return null;
        }
        LangFilter.Token token = filter.getTokens().get(0);
        if (!token.isInclusion() || token.getType() != LangFilter.TokenType.EXACT) {
            return null;
        }
        return token.getLanguage().orElse(null);
    }

    private static Node<?> findNode(List<ExpressionTerm> terms, String name) {
        for (ExpressionTerm term : terms) {
            if (term instanceof Node<?> node && name.equals(node.getName())) {
                return node;
            }
        }
        return null;
    }

    // the terms of a node's collection, with nested collections flattened; null for another value
    private static List<ExpressionTerm> conditions(Node<?> node) {
        if (!(node.getValue() instanceof ExpressionCollection collection)) {
            return null;
        }
        List<ExpressionTerm> terms = new ArrayList<>();
        flatten(collection, terms);
        return terms;
    }

    private static void flatten(ExpressionCollection collection, List<ExpressionTerm> into) {
        for (ExpressionTerm term : collection.getTerms()) {
            if (term instanceof ExpressionCollection nested) {
                flatten(nested, into);
            } else {
                into.add(term);
            }
        }
    }

    // the literal inside a Value, else the object itself
    private static Object unwrap(Object value) {
        return value instanceof Value<?> literal ? literal.getValue() : value;
    }
}
