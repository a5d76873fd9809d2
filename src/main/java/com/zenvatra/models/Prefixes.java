package com.zenvatra.models;

import java.util.LinkedHashMap;

/**
 * Prefix to namespace map of a schema; converts between short IRIs ("voc:name") and GraphQL names
 * ("voc_name").
 */
public class Prefixes extends LinkedHashMap<String, String> {

    /**
     * "voc_name" gives "voc:name" when "voc" is a declared prefix; anything else is returned as is.
     */
    public String nameToShortIri(String name) {
        if (name == null || name.contains(":")) {
            return name;
        }
        int index = name.indexOf('_');
        if (index > 0 && containsKey(name.substring(0, index))) {
            return name.substring(0, index) + ":" + name.substring(index + 1);
        }
        return name;
    }

    /**
     * "voc:name" gives "voc_name"; a name without a prefix is returned as is.
     */
    public String toName(String shortIri) {
        return shortIri == null ? null : shortIri.replace(':', '_');
    }

    /**
     * Expands a short IRI with a declared prefix to the full IRI; anything else is returned as is.
     */
    public String toIri(String shortIri) {
        int index = shortIri.indexOf(':');
        if (index >= 0 && containsKey(shortIri.substring(0, index))) {
            return get(shortIri.substring(0, index)) + shortIri.substring(index + 1);
        }
        return shortIri;
    }
}
