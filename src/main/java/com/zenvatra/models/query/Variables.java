package com.zenvatra.models.query;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The variables of a request, by name, plus the request's Accept-Language header.
 */
public class Variables extends LinkedHashMap<String, Object> {
    private String acceptLanguage;

    public Variables() {
    }

    public Variables(Map<String, ?> variables) {
        super(variables);
    }

    /**
     * The Accept-Language header of the request, e.g. "en-US,de;q=0.8", or null.
     */
    public String getAcceptLanguage() {
        return acceptLanguage;
    }

    public void setAcceptLanguage(String acceptLanguage) {
        this.acceptLanguage = acceptLanguage;
    }
}
