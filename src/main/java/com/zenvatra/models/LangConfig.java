package com.zenvatra.models;

/**
 * Language settings of a lang-string property: the language filter used when fetching it.
 */
public class LangConfig {
    private final String fetch;

    public LangConfig(String fetch) {
        this.fetch = fetch;
    }

    public String getFetch() {
        return fetch;
    }
}
