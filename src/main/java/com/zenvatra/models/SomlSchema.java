package com.zenvatra.models;

/**
 * The semantic schema: prefixes, scalar types and object shapes. It always holds the built-in
 * "Literal" shape, whose "value" and "lang" properties describe a language-tagged literal.
 */
public class SomlSchema {
    private final Prefixes prefixes = new Prefixes();
    private final ScalarTypes types = new ScalarTypes();
    private final Shapes objects = new Shapes(this);

    public SomlSchema() {
        Shape literal = new Shape("Literal");
        literal.setSystem(true);
        literal.addProperty(new PropertyShape("value", "string"));
        literal.addProperty(new PropertyShape("lang", "string"));
        addShape(literal);
    }

    public SomlSchema addShape(Shape shape) {
        shape.setContainedIn(objects);
        objects.put(shape.getId(), shape);
        return this;
    }

    public Prefixes getPrefixes() {
        return prefixes;
    }

    public ScalarTypes getTypes() {
        return types;
    }

    public Shapes getObjects() {
        return objects;
    }
}
