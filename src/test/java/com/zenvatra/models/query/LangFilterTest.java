/*
 * Tests how LangFilter parses text into typed tokens and prints it back in normal form. Malformed
 * text is rejected by both the general parser and the stricter ORDER BY literal parser.
 * prepareForLanguageOrdering merges a filter with an Accept-Language style header value.
 */
package com.zenvatra.models.query;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Optional;

import static com.zenvatra.models.query.LangFilter.TokenType.ACCEPT_LANGUAGE;
import static com.zenvatra.models.query.LangFilter.TokenType.ANY;
import static com.zenvatra.models.query.LangFilter.TokenType.EXACT;
import static com.zenvatra.models.query.LangFilter.TokenType.NONE;
import static com.zenvatra.models.query.LangFilter.TokenType.PREFIX;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Parsing and preparing language filters. */
class LangFilterTest {

    @Test
    void parseGivesTokensAndRoundTrips() {
        LangFilter filter = LangFilter.parse("en, de-AT~,NONE,*,~,-fr~");
        // Spaces after commas are dropped in the printed form; the tokens otherwise keep their
        // order and text.
        assertEquals("en,de-AT~,NONE,*,~,-fr~", filter.toString());
        List<LangFilter.Token> tokens = filter.getTokens();
        // A trailing tilde gives PREFIX, a lone tilde gives ACCEPT_LANGUAGE, and a leading minus
        // does not change the type.
        assertEquals(List.of(EXACT, PREFIX, NONE, ANY, ACCEPT_LANGUAGE, PREFIX),
                tokens.stream().map(LangFilter.Token::getType).toList());
        // NONE carries no language, unlike the exact and prefix tokens before it.
        assertEquals(List.of(Optional.of("en"), Optional.of("de-AT"), Optional.empty()),
                tokens.subList(0, 3).stream().map(LangFilter.Token::getLanguage).toList());
        // Only the sixth token, -fr~, is an exclusion.
        assertEquals(List.of(true, true, true, true, true, false),
                tokens.stream().map(LangFilter.Token::isInclusion).toList());
        assertTrue(tokens.get(5).isExclusion());
    }

    @Test
    void badFiltersAreRejected() {
        // A trailing comma, a lone minus, a bad character and a doubled tilde each throw.
        for (String text : List.of("en,", "-", "e$", "en~~")) {
            assertThrows(IllegalArgumentException.class, () -> LangFilter.parse(text), text);
        }
        // The ORDER BY literal parser also rejects *, the lone tilde and a negated NONE, though it
        // accepts prefix and exclusion tokens.
        for (String text : List.of("*", "en,~", "-de,-NONE")) {
            assertThrows(IllegalArgumentException.class, () -> LangFilter.parseForOrderByLiteral(text), text);
        }
        assertEquals("en~,-de", LangFilter.parseForOrderByLiteral("en~,-de").toString());
    }

    @Test
    void prepareForLanguageOrderingPutsAcceptLanguage() {
        // The lone tilde is replaced by the header languages de-AT and fr, while * from the header
        // is left out; -~ becomes exclusions of those same languages, and en~ stays first.
        assertEquals(Optional.of("en~,de-AT,fr,-de-AT,-fr"),
                LangFilter.prepareForLanguageOrdering("en~,~,-~", "de-AT, fr;q=0.8, *"));
        // With no header, the tilde is simply dropped.
        assertEquals(Optional.of("en,NONE"), LangFilter.prepareForLanguageOrdering("en,~,NONE", null));
        // A filter holding only the tilde and no header leaves nothing, so the result is empty.
        assertEquals(Optional.empty(), LangFilter.prepareForLanguageOrdering("~", null));
        // A null filter gives empty even when a header is given.
        assertEquals(Optional.empty(), LangFilter.prepareForLanguageOrdering(null, "de"));
    }
}
