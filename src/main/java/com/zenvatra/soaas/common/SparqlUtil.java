package com.zenvatra.soaas.common;

/**
 * SPARQL text helpers.
 */
public final class SparqlUtil {

    private SparqlUtil() {
    }

    /**
     * Escapes backslash, quotes, newline, carriage return and tab so the text can be placed inside
     * a SPARQL string literal. No quotes are added; null stays null.
     */
    public static String escapeStringLiteral(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder escaped = new StringBuilder(text.length() + 8);
        for (char c : text.toCharArray()) {
            switch (c) {
                case '\\' -> escaped.append("\\\\");
                case '"' -> escaped.append("\\\"");
                case '\'' -> escaped.append("\\'");
                case '\n' -> escaped.append("\\n");
                case '\r' -> escaped.append("\\r");
                case '\t' -> escaped.append("\\t");
                default -> escaped.append(c);
            }
        }
        return escaped.toString();
    }
}
