/*
 * Covers language-string properties such as name. A lang argument becomes a LangFilter placed in
 * the where tree, and lang together with a value filter can merge into one literal condition.
 * Ordering by such a property picks a language and adds aliased selections that the order path
 * runs through. The helpers dig into Node and ExpressionCollection trees by position, so they fail
 * with a cast or index error when the tree shape changes.
 */
package com.zenvatra.graphql.parser;

import com.zenvatra.example.Example;
import com.zenvatra.graphql.Fixture;
import com.zenvatra.graphql.parser.exceptions.InvalidOperationException;
import com.zenvatra.models.ErrorMessages;
import com.zenvatra.models.LangConfig;
import com.zenvatra.models.Operation;
import com.zenvatra.models.PropertyShape;
import com.zenvatra.models.Selectable;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.query.ExpressionCollection;
import com.zenvatra.models.query.ExpressionValue;
import com.zenvatra.models.query.LangFilter;
import com.zenvatra.models.query.Node;
import com.zenvatra.models.query.Order;
import com.zenvatra.models.query.Value;
import com.zenvatra.models.query.Variables;

import graphql.GraphQLError;
import graphql.parser.Parser;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Lang and value filters on language strings, and ordering by them, through the parser. */
class LangStringTest {

    /**
     * Takes an already parsed Document and lets the test choose the schema and the Variables,
     * which can carry an Accept-Language.
     */
    private static List<Operation> parseDocument(SomlSchema schema, String query, Variables variables) {
        return Fixture.parser(schema, "").parse(new Parser().parseDocument(query), null, variables, null, null);
    }

    private static Selectable child(Selectable parent, int index) {
        return parent.getSelections().get(index);
    }

    private static ExpressionValue<?> where(Selectable selectable) {
        return selectable.getArguments().getWhere().orElseThrow();
    }

    // the value of the first term of a node
    private static Object firstValue(ExpressionValue<?> node) {
        // Expects a Node whose value is an ExpressionCollection with a Value in its first term,
        // and returns that Value's content, e.g. "Ann" or a merged map.
        var term = ((ExpressionCollection) ((Node<?>) node).getValue()).getTerms().get(0);
        return ((Value<?>) term.getValue()).getValue();
    }

    private static void assertOrder(List<Order> orders, String lang, boolean ascending) {
        Order order = orders.get(0);
        // The sort path is the language-suffixed alias and then its value alias: for "de" it is
        // [name_de, value_de]. Only the first order is checked.
        assertEquals(List.of("name_" + lang, "value_" + lang), order.getOrderPath());
        assertEquals(ascending, order.isAscending());
    }

    @Test
    void langFilterBecomesWhere() {
        // The filter text round-trips unchanged, and one LangFilter object serves as the where
        // expression and as the value of its lang node, checked by identity.
        Selectable name = child(Fixture.parseOne("{ person { name(lang: \"en~,NONE\") { value lang } } }", Map.of()), 0);
        LangFilter filter = name.getArguments().getLangFilter().orElseThrow();
        assertEquals("en~,NONE", filter.toString());
        assertSame(filter.getExpression(), where(name));
        Node<?> lang = (Node<?>) ((ExpressionCollection) where(name)).getTerms().get(0);
        assertEquals("lang", lang.getName());
        assertSame(filter, firstValue(lang));
        assertEquals("lang", name.getWhereSelections().get(0).getName());
    }

    @Test
    void langAndValueMergeIntoLiteral() {
        Selectable name = child(Fixture.parseOne(
                "{ person { name(lang: \"en\", value: {EQ: \"Ann\"}) { value } } }", Map.of()), 0);
        // lang "en" with an EQ on value merges into a single value node that compares a map of
        // both, and both become where selections, lang first.
        assertEquals("value", ((Node<?>) where(name)).getName());
        assertEquals(Map.of("value", "Ann", "lang", "en"), firstValue(where(name)));
        assertEquals(List.of("lang", "value"), name.getWhereSelections().stream().map(Selectable::getName).toList());
        // Organization maps boss to another IRI: the name selection copied for it is merged once too
        SomlSchema schema = Example.schema();
        schema.getObjects().get("Agent").addProperty(new PropertyShape("boss", "Person"));
        schema.getObjects().get("Organization").addProperty(new PropertyShape("boss", "Person").setRdfProp("voc:head"));
        Operation agent = parseDocument(schema, "{ agent { boss { name(lang: \"en\", value: {EQ: \"Ann\"}) { value } } } }",
                new Variables()).get(0);
        assertEquals(2, agent.getSelections().size());
        for (Selectable boss : agent.getSelections()) {
            // Value prints a map through String.valueOf, so its strings stay unquoted, and the
            // expected text relies on the map listing value before lang.
            assertEquals("value[EQ {value=Ann, lang=en}]", where(child(boss, 0)).toString());
        }
    }

    @Test
    void unmergedFiltersAndExplicitWhere() {
        Operation person = parseDocument(Example.schema(), "{ person { a: name(lang: \"en,de\", value: {EQ: \"Ann\"}) { value }"
                + " b: name(value: {EQ: \"Ann\"}) { value }"
                + " c: name(lang: \"en\", value: {EQ: \"Ann\"}, where: {value: {EQ: \"Bo\"}}) { value } } }",
                new Variables()).get(0);
        // two exact languages: the combined node is unwrapped, the value stays as given
        var terms = ((ExpressionCollection) where(child(person, 0))).getTerms();
        // With two exact languages, the EQ "Ann" is kept as written rather than merged into a map.
        assertEquals("Ann", firstValue(terms.get(1)));
        // The first term is a nested collection that starts with the lang node.
        assertEquals("lang", ((Node<?>) ((ExpressionCollection) terms.get(0)).getTerms().get(0)).getName());
        assertEquals("Ann", firstValue(where(child(person, 1))));
        // With an explicit where next to lang and value, the first where term holds the where's
        // own "Bo".
        var explicit = ((ExpressionCollection) where(child(person, 2))).getTerms().get(0);
        assertEquals("Bo", firstValue(explicit));
    }

    @Test
    void orderByLangStringUsesDefaultPattern() {
        // With no lang given anywhere, the default pattern en~ applies: the order runs through the
        // alias name_en to value_en and keeps en~ as its raw value.
        Operation person = Fixture.parseOne("{ person(orderBy: {name: ASC}) { id } }", Map.of());
        Order order = person.getArguments().getOrder().orElseThrow().get(0);
        assertEquals(List.of("name_en"), order.getObjectReferenceChain());
        assertEquals("value_en", order.getProperty());
        assertEquals("en~", order.getRawValue());
        // The added name selection comes right after id and carries the aliases that the order
        // path names.
        Selectable name = child(person, 1);
        assertEquals("name_en", name.getAlias());
        assertEquals("en~", name.getArguments().getLangFilter().orElseThrow().toString());
        assertEquals("value_en", child(name, 0).getAlias());
        // an order path through an object property adds that selection, typed by its range
        SomlSchema schema = Example.schema();
        schema.getObjects().get("Person").addProperty(new PropertyShape("worksFor", "Organization"));
        // Ordering through worksFor adds a worksFor selection typed by its range and defined in
        // Person, with the aliased name selection inside it.
        Selectable worksFor = child(parseDocument(schema, "{ person(orderBy: {worksFor: {name: ASC}}) { id } }",
                new Variables()).get(0), 1);
        assertEquals("worksFor Organization Person", worksFor + " " + worksFor.getType() + " " + worksFor.getDefinedIn());
        Selectable nameEn = child(worksFor, 0);
        assertEquals("name_en Literal Organization", nameEn.getAlias() + " " + nameEn.getType() + " " + nameEn.getDefinedIn());
        assertEquals("en~", nameEn.getArguments().getLangFilter().orElseThrow().toString());
    }

    @Test
    void orderLanguageSources() {
        SomlSchema schema = Example.schema();
        // Agent's name gets the pattern ~,en, and the Accept-Language lists fr-CA ahead of de.
        schema.getObjects().get("Agent").getProperty("name").orElseThrow().setLangConfig(new LangConfig("~,en"));
        Variables variables = new Variables();
        variables.setAcceptLanguage("fr-CA,de;q=0.8");
        List<Operation> operations = parseDocument(schema, "{ a: person(orderBy: {name: {lang: \"de\", dir: DESC}}) { id }"
                + " b: person(lang: \"it\") { friends(orderBy: {name: ASC}) { id } }"
                + " c: person(orderBy: {name: DESC}) { id } }", variables);
        // An explicit lang in the order entry wins, and dir DESC makes the order descending.
        assertOrder(operations.get(0).getArguments().getOrder().orElseThrow(), "de", false);
        // With no lang in the order entry, friends takes the "it" of the person field above it.
        assertOrder(child(operations.get(1), 0).getArguments().getOrder().orElseThrow(), "it", true);
        // the fetch pattern's "~" is the Accept-Language
        assertOrder(operations.get(2).getArguments().getOrder().orElseThrow(), "fr_CA", false);
    }

    @Test
    void badOrderFiltersAreLocatedErrors() {
        // Each alias has a different fault, and all three errors come back in a single exception.
        InvalidOperationException e = assertThrows(InvalidOperationException.class, () -> parseDocument(Example.schema(),
                "{ a: person(orderBy: {name: {lang: \"-de\"}}) { id }"
                        + " b: person(lang: \"~\", orderBy: {name: ASC}) { id }"
                        + " c: person(orderBy: {name: {lang: \"e$\"}}) { id } }", new Variables()));
        List<GraphQLError> errors = e.getErrors();
        assertEquals(3, errors.size());
        assertEndsWith(errors.get(0), ErrorMessages.get("query.langString.positiveMatchIsRequired", "-de"));
        // b gives only "~" while the variables carry no Accept-Language, and the message names the
        // field, person.
        assertEndsWith(errors.get(1), ErrorMessages.get("query.langString.atLeastOneLangRequired", "person"));
        assertEndsWith(errors.get(2), "invalid language tag 'e$'");
        // Every error must point to at least one location in the request.
        errors.forEach(error -> assertFalse(error.getLocations().isEmpty()));
    }

    private static void assertEndsWith(GraphQLError error, String text) {
        // The actual message is the failure text, so a mismatch shows what was reported.
        assertTrue(error.getMessage().endsWith(text), error.getMessage());
    }
}
