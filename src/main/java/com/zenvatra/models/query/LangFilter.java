package com.zenvatra.models.query;

import com.zenvatra.models.ErrorMessages;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * A language preference list such as {@code "en~,NONE,-fr"}: comma-separated tokens, each one of
 * {@code en} (exactly that tag), {@code en~} (the tag and its sub-tags), {@code NONE} (no language
 * tag), {@code *} (any language) or {@code ~} (the request's Accept-Language), optionally behind a
 * {@code -} that makes it an exclusion.
 */
public class LangFilter {
    private static final Pattern LANGUAGE_TAG = Pattern.compile("[A-Za-z]{1,8}(-[A-Za-z0-9]{1,8})*");

    public enum TokenType {
        EXACT, PREFIX, NONE, ANY, ACCEPT_LANGUAGE
    }

    /**
     * One entry of the list.
     */
    public static class Token {
        private final TokenType type;
        private final String language;
        private final boolean exclusion;

        Token(TokenType type, String language, boolean exclusion) {
            this.type = type;
            this.language = language;
            this.exclusion = exclusion;
        }

        public TokenType getType() {
            return type;
        }

        /**
         * The language tag of an EXACT or PREFIX token; empty for the others.
         */
        public Optional<String> getLanguage() {
            return Optional.ofNullable(language);
        }

        public boolean isInclusion() {
            return !exclusion;
        }

        public boolean isExclusion() {
            return exclusion;
        }

        /**
         * The tokens' text joined with ",", e.g. "en~,-fr".
         */
        public static String toString(Collection<Token> tokens) {
            return tokens.stream().map(Token::toString).collect(Collectors.joining(","));
        }

        @Override
        public String toString() {
            String text = switch (type) {
                case EXACT -> language;
                case PREFIX -> language + "~";
                case NONE -> "NONE";
                case ANY -> "*";
                case ACCEPT_LANGUAGE -> "~";
            };
            return exclusion ? "-" + text : text;
        }
    }

    private final List<Token> tokens;
    private ExpressionValue<?> expression;

    private LangFilter(List<Token> tokens) {
        this.tokens = List.copyOf(tokens);
    }

    /**
     * A blank text gives a filter without tokens.
     *
     * @throws IllegalArgumentException on an empty token or an invalid language tag
     */
    public static LangFilter parse(String text) {
        List<Token> tokens = new ArrayList<>();
        if (text == null || text.isBlank()) {
            return new LangFilter(tokens);
        }
        for (String part : text.split(",", -1)) {
            tokens.add(parseToken(part.trim(), text));
        }
        return new LangFilter(tokens);
    }

    /**
     * As {@link #parse(String)}, but {@code *} and {@code ~} are rejected: ordering needs the
     * languages spelled out, and at least one of them included.
     */
    public static LangFilter parseForOrderByLiteral(String text) {
        LangFilter filter = parse(text);
        if (!filter.tokens.isEmpty() && filter.tokens.stream().allMatch(Token::isExclusion)) {
            throw new IllegalArgumentException(ErrorMessages.get("query.langString.positiveMatchIsRequired", text));
        }
        for (Token token : filter.tokens) {
            if (token.type == TokenType.ANY || token.type == TokenType.ACCEPT_LANGUAGE) {
                throw new IllegalArgumentException("Language filter '" + text + "' cannot use '" + token
                        + "' when ordering by a language string: name the languages instead");
            }
        }
        return filter;
    }

    private static Token parseToken(String token, String text) {
        boolean exclusion = token.startsWith("-");
        String body = exclusion ? token.substring(1) : token;
        if (body.isEmpty()) {
            throw new IllegalArgumentException("Language filter '" + text + "' has an empty language");
        }
        switch (body) {
            case "*":
                return new Token(TokenType.ANY, null, exclusion);
            case "~":
                return new Token(TokenType.ACCEPT_LANGUAGE, null, exclusion);
            case "NONE":
                return new Token(TokenType.NONE, null, exclusion);
            default:
                break;
        }
        boolean prefix = body.endsWith("~");
        String language = prefix ? body.substring(0, body.length() - 1) : body;
        if (!LANGUAGE_TAG.matcher(language).matches()) {
            throw new IllegalArgumentException("Language filter '" + text + "' has an invalid language tag '"
                    + language + "'");
        }
        return new Token(prefix ? TokenType.PREFIX : TokenType.EXACT, language, exclusion);
    }

    /**
     * Puts the Accept-Language tags in place of {@code ~} (and their exclusions in place of
     * {@code -~}); with no Accept-Language those tokens are dropped. E.g. "en~,~" with
     * "de-AT,fr;q=0.8" gives "en~,de-AT,fr". The tokens are not validated here.
     *
     * @return empty for a null filter or an empty result
     */
    public static Optional<String> prepareForLanguageOrdering(String filter, String acceptLanguage) {
        if (filter == null) {
            return Optional.empty();
        }
        List<String> acceptTags = acceptLanguageTags(acceptLanguage);
        List<String> result = new ArrayList<>();
        for (String part : filter.split(",")) {
            String token = part.trim();
            if ("~".equals(token)) {
                result.addAll(acceptTags);
            } else if ("-~".equals(token)) {
                acceptTags.forEach(tag -> result.add("-" + tag));
            } else if (!token.isEmpty()) {
                result.add(token);
            }
        }
        return result.isEmpty() ? Optional.empty() : Optional.of(String.join(",", result));
    }

    /**
     * The tags of an Accept-Language header in their given order, without quality values and "*":
     * "en-US,de;q=0.8" gives [en-US, de].
     */
    private static List<String> acceptLanguageTags(String acceptLanguage) {
        List<String> tags = new ArrayList<>();
        if (acceptLanguage != null) {
            for (String part : acceptLanguage.split(",")) {
                String tag = part.split(";", 2)[0].trim();
                if (!tag.isEmpty() && !"*".equals(tag)) {
                    tags.add(tag);
                }
            }
        }
        return tags;
    }

    public List<Token> getTokens() {
        return tokens;
    }

    /**
     * The where expression this filter stands for on the Literal shape, set by its converter.
     */
    public ExpressionValue<?> getExpression() {
        return expression;
    }

    public void setExpression(ExpressionValue<?> expression) {
        this.expression = expression;
    }

    @Override
    public String toString() {
        return Token.toString(tokens);
    }
}
