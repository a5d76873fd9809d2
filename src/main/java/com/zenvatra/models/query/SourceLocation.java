package com.zenvatra.models.query;

/**
 * A position in the request text, both counted from 1 as GraphQL reports them.
 */
public class SourceLocation {
    private final int line;
    private final int column;

    public SourceLocation(int line, int column) {
        this.line = line;
        this.column = column;
    }

    public int getLine() {
        return line;
    }

    public int getColumn() {
        return column;
    }
}
