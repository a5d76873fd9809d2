package com.zenvatra.models.templates;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * A SPARQL template of a property: its argument keys, the properties it binds, and the templates
 * nested under it.
 */
public class Template {
    private final Map<String, TemplateArgs> keys = new LinkedHashMap<>();
    private final List<PropertyRef> externalPropertyBindings = new ArrayList<>();
    private final List<Template> children = new ArrayList<>();
    private Template parent;

    public Template getRootTemplate() {
        return parent == null ? this : parent.getRootTemplate();
    }

    /**
     * This template first, then the templates under it.
     */
    public Stream<Template> streamTemplates() {
        return Stream.concat(Stream.of(this), children.stream().flatMap(Template::streamTemplates));
    }

    public Template addChild(Template child) {
        child.parent = this;
        children.add(child);
        return this;
    }

    public Map<String, TemplateArgs> getKeys() {
        return keys;
    }

    public List<PropertyRef> getExternalPropertyBindings() {
        return externalPropertyBindings;
    }
}
