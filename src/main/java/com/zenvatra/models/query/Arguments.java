package com.zenvatra.models.query;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;

/**
 * The converted arguments of a selection, by argument name, with typed views over the keys the
 * parser reads and writes. A view is empty when its key is absent or holds another kind of value.
 */
public class Arguments extends LinkedHashMap<String, Object> {
    private static final String WHERE = "where";
    private static final String ORDER_BY = "orderBy";
    private static final String LANG = "lang";
    private static final String VALUE = "value";
    private static final String GRAPH = "graph";
    private static final String ORDER_DIRECTION = "orderDirection";

    @SuppressWarnings("unchecked")
    public Optional<ExpressionValue<Object>> getWhere() {
        return get(WHERE) instanceof ExpressionValue<?> where ? Optional.of((ExpressionValue<Object>) where) : Optional.empty();
    }

    public void setWhere(ExpressionValue<?> where) {
        put(WHERE, where);
    }

    /**
     * The orders of the "orderBy" argument: the stored list itself, so changes to it stay.
     */
    @SuppressWarnings("unchecked")
    public Optional<List<Order>> getOrder() {
        return get(ORDER_BY) instanceof List<?> orders ? Optional.of((List<Order>) orders) : Optional.empty();
    }

    /**
     * Present only when "lang" holds a parsed filter; a plain text "lang" is a preference for the
     * literals below the selection, read through {@link #get(Object)}.
     */
    public Optional<LangFilter> getLangFilter() {
        return get(LANG) instanceof LangFilter filter ? Optional.of(filter) : Optional.empty();
    }

    public void setLangFilter(LangFilter langFilter) {
        put(LANG, langFilter);
    }

    /**
     * The "value" filter of a literal selection.
     */
    public Optional<ExpressionValue<?>> getLangValueFilter() {
        return get(VALUE) instanceof ExpressionValue<?> filter ? Optional.of(filter) : Optional.empty();
    }

    public Optional<String> getGraph() {
        return Optional.ofNullable(get(GRAPH)).map(Object::toString);
    }

    public void setOrderDirection(boolean ascending) {
        put(ORDER_DIRECTION, ascending);
    }
}
