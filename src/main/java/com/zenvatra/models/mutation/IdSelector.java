package com.zenvatra.models.mutation;

import com.zenvatra.models.query.ExpressionCollection;
import com.zenvatra.models.query.ExpressionTerm;
import com.zenvatra.models.query.ExpressionValue;
import com.zenvatra.models.query.Node;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Finds the entity ids a where condition selects directly: the "id" nodes at the top level of the
 * condition (an {@link ExpressionCollection}) whose conditions are all EQ or IN, e.g.
 * {@code [id[EQ "p1"], name[EQ "Ann"]]} selects "p1".
 */
public final class IdSelector {

    private IdSelector() {
    }

    /**
     * @param condition a where condition, may be null
     * @return the selected ids, distinct, in order of appearance; empty when there are none
     */
    public static List<String> collectIds(ExpressionValue<?> condition) {
        return idsOf(idNodes(condition));
    }

    /**
     * Removes the id nodes from the top level of the condition, in place.
     *
     * @param condition a where condition, may be null
     * @return the ids of the removed nodes, as {@link #collectIds} gives them
     */
    public static List<String> extractAndRemoveIds(ExpressionValue<?> condition) {
        List<Node<?>> nodes = idNodes(condition);
        List<String> ids = idsOf(nodes);
        if (!nodes.isEmpty()) {
            // identity removal, so an equal-looking term is never hit
            ((ExpressionCollection) condition).getTerms().removeIf(term -> nodes.stream().anyMatch(n -> n == term));
        }
        return ids;
    }

    private static List<String> idsOf(List<Node<?>> nodes) {
        Set<String> ids = new LinkedHashSet<>();
        nodes.forEach(node -> addIds(node, ids));
        return new ArrayList<>(ids);
    }

    private static List<Node<?>> idNodes(ExpressionValue<?> condition) {
        List<Node<?>> nodes = new ArrayList<>();
        if (condition instanceof ExpressionCollection collection) {
            for (ExpressionTerm term : collection.getTerms()) {
                if (term instanceof Node<?> node && "id".equals(node.getName()) && isIdSelection(node)) {
                    nodes.add(node);
                }
            }
        }
        return nodes;
    }

    // a node whose conditions are all EQ or IN (any other operator keeps it a plain filter)
    private static boolean isIdSelection(Node<?> node) {
        return node.getValue() instanceof ExpressionCollection conditions
                && !conditions.getTerms().isEmpty()
                && conditions.getTerms().stream().allMatch(t -> "EQ".equals(t.getName()) || "IN".equals(t.getName()));
    }

    private static void addIds(Node<?> node, Set<String> ids) {
        for (ExpressionTerm term : ((ExpressionCollection) node.getValue()).getTerms()) {
            Object value = term.getValue() == null ? null : term.getValue().getValue();
            if (value instanceof Collection<?> values) {
                values.forEach(v -> addId(v, ids));
            } else {
                addId(value, ids);
            }
        }
    }

    private static void addId(Object value, Set<String> ids) {
        if (value instanceof ExpressionValue<?> wrapped) {
            value = wrapped.getValue();
        }
        if (value != null) {
            ids.add(value.toString());
        }
    }
}
