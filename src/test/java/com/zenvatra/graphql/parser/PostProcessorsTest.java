/*
 * Tests the rewriting that the GraphQL parser applies to a parsed Operation. It covers splitting a
 * field into fragments when subtypes redefine it, converting and defaulting SPARQL template
 * arguments, marking selections tied to template property bindings as not queryable, and cleaning
 * selections left without requested children. It also checks that operation post-processors run in
 * @Order order, subject to a filter. The static helpers build a schema in which Person has a
 * templated "relatives" property, parse against it with extra SDL, and pick selections by name
 * and, where needed, by defining type. Tests edit the schema they build before parsing, so each
 * assertion reflects only that test's changes.
 */
package com.zenvatra.graphql.parser;

import com.zenvatra.example.Example;
import com.zenvatra.graphql.Fixture;
import com.zenvatra.graphql.parser.exceptions.InvalidOperationException;
import com.zenvatra.models.Operation;
import com.zenvatra.models.PropertyShape;
import com.zenvatra.models.Selectable;
import com.zenvatra.models.Shape;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.extensions.Order;
import com.zenvatra.models.query.Variables;
import com.zenvatra.models.templates.PropertyRef;
import com.zenvatra.models.templates.Template;
import com.zenvatra.models.templates.TemplateArgs;
import com.zenvatra.rbac.SecurityContext;

import graphql.parser.Parser;

import org.junit.jupiter.api.Test;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The operation post-processors and the SPARQL template arguments, through the parser.
 */
class PostProcessorsTest {

    /**
     * The extension gives "relatives" an input whose fields match the template keys depth, kind,
     * raw and flag, so the GraphQL layer accepts any argument the template declares.
     */
    private static final String SDL = """
            extend type Person { relatives(args: Relatives_Args): [Person] }
            input Relatives_Args { depth: Int kind: String raw: String flag: Boolean }
            """;

    /** Stands for a caller's processor that hides a field: unrequested and ignored. */
    @Order(850)
    record Hide(String field, List<String> log) implements OperationPostProcessor {
        /**
         * Logs its field before walking, so a shared log records the order in which processors
         * ran, operation by operation.
         */
        @Override
        public void postProcess(Operation operation, SecurityContext securityContext) {
            log.add(field);
            // The operation is the root of the walk, so top-level selections with a matching name
            // are hidden as well.
            hide(operation);
        }

        /**
         * Depth-first over the whole tree: the recursion also enters a child it has just hidden,
         * so matches nested below a hidden selection are hidden too.
         */
        private void hide(Selectable parent) {
            for (Selectable child : parent.getSelections()) {
                // Matches on name alone, at any depth and under any parent type.
                if (child.getName().equals(field)) {
                    child.setRequestedByUser(false);
                    child.setIgnored(true);
                }
                hide(child);
            }
        }
    }

    /** Person gets "relatives", a SPARQL template property. */
    private static SomlSchema templated() {
        SomlSchema schema = Example.schema();
        // Each key pairs a type with a default: depth is an int defaulting to 1, kind is a string
        // whose default holds a double quote, an apostrophe and a newline, and raw and flag have
        // no default.
        Template template = new Template();
        template.getKeys().put("depth", new TemplateArgs("int", 1));
        template.getKeys().put("kind", new TemplateArgs("string", "a\"b'\n"));
        template.getKeys().put("raw", new TemplateArgs("sparql", null));
        template.getKeys().put("flag", new TemplateArgs("condition", null));
        // Four bindings, checked by templateBindingsMakeSelectionsNotQueryable: "age" with the
        // first flag false, then "friends.age", "id" and "friends.id"; the flags and the path
        // length decide which selections outside or below "relatives" lose queryability.
        template.getExternalPropertyBindings().addAll(List.of(new PropertyRef(false, true, List.of("age")),
                new PropertyRef(true, false, List.of("friends", "age")), new PropertyRef(true, true, List.of("id")),
                new PropertyRef(true, true, List.of("friends", "id"))));
        // Multivalued, matching the [Person] list type declared in the SDL.
        PropertyShape relatives = new PropertyShape("relatives", "Person").setMultivalued(true);
        relatives.setSparqlTemplate(template);
        schema.getObjects().get("Person").addProperty(relatives);
        return schema;
    }

    private static Operation parse(SomlSchema schema, Object query, Map<String, Object> variables) {
        // Only the first operation is kept; query may be a String or an already parsed
        // graphql-java Document, as in selectionWithoutRequestedChildrenCleaned.
        return Fixture.parser(schema, SDL).parse(query, null, new Variables(variables), null, null).get(0);
    }

    private static Selectable child(Selectable parent, String name, String definedIn) {
        // With definedIn null only the name is matched, so among same-named fragments the first
        // wins; passing the defining type tells the original selection apart from generated
        // fragments. Throws NoSuchElementException when nothing matches.
        return parent.getSelections().stream().filter(definedIn == null ? Selectable.byName(name)
                : Selectable.byNameAndParentType(name, definedIn)).findFirst().orElseThrow();
    }

    /** The ids of the domain constraints, sorted: a group's member order is unspecified. */
    private static String domain(Selectable selectable) {
        return selectable.getDomainConstraints().stream().map(Shape::getId).sorted().toList().toString();
    }

    private static Map<String, Object> args(Operation operation) {
        // The converted "args" of "relatives": a map from template key to its converted value.
        return (Map<String, Object>) child(operation, "relatives", null).getArguments().get("args");
    }

    @Test
    void fragmentPerRedefiningSubtype() {
        // Organization redefines name in the example schema, so it gets its own fragment, while
        // the original selection keeps Person and Student as its domain.
        Operation agent = Fixture.parseOne("{ agent { id name { value } } }", Map.of());
        Selectable name = child(agent, "name", "Agent");
        Selectable fragment = child(agent, "name", "Organization");
        assertEquals("[Person, Student]", domain(name));
        assertEquals("[Organization]", domain(fragment));
        // The fragment holds its own copy of the "value" child, parented to the fragment rather
        // than shared with the original selection.
        Selectable value = fragment.getSelections().getFirst();
        assertNotSame(name.getSelections().getFirst(), value);
        assertSame(fragment, value.getParent());
        assertTrue(name.isQueryable() && fragment.isQueryable());
        // Person and Student redefine name too: the query's own Organization fragment stops no other
        SomlSchema schema = Example.schema();
        schema.getObjects().get("Person").addProperty(new PropertyShape("name", "langString").setRdfProp("voc:fullName"));
        schema.getObjects().get("Student").addProperty(new PropertyShape("name", "langString").setRdfProp("voc:nick"));
        // Person and Student now map name to different IRIs, so each gets a fragment of its own
        // even though the query already has an Organization fragment.
        agent = parse(schema, "{ agent { name { value } ... on Organization { name { value } } } }", Map.of());
        assertEquals("[Person][Student]", domain(child(agent, "name", "Person")) + domain(child(agent, "name", "Student")));
    }

    @Test
    void fragmentGroupsAndFullyFragmentedSelection() {
        // Student maps name to Organization's IRI: one fragment for both
        SomlSchema schema = Example.schema();
        // Student now shares Organization's IRI, so both fall into one fragment and the selection
        // list holds just the original plus that fragment; child(..., "Student") finds the grouped
        // one.
        schema.getObjects().get("Student").addProperty(new PropertyShape("name", "langString").setRdfProp("voc:legalName"));
        Operation agent = parse(schema, "{ agent { name { value } } }", Map.of());
        assertEquals(2, agent.getSelections().size());
        assertEquals("[Person]", domain(child(agent, "name", "Agent")));
        assertEquals("[Organization, Student]", domain(child(agent, "name", "Student")));
        // Person and Student on another service share a fragment; nothing is left for the original
        schema = Example.schema();
        // Moving Person and Student to service "s1" groups them into one fragment and leaves the
        // original "name", and its "value", with nothing queryable.
        schema.getObjects().get("Person").setServiceAddress("s1");
        schema.getObjects().get("Student").setServiceAddress("s1");
        agent = parse(schema, "{ agent { name { value } } }", Map.of());
        Selectable name = child(agent, "name", "Agent");
        assertFalse(name.isQueryable() || name.getSelections().getFirst().isQueryable());
        // Index 2 relies on the order of the generated selections; the Organization fragment is
        // looked up by type below.
        Selectable shared = agent.getSelections().get(2);
        assertEquals("[Person, Student]", domain(shared));
        assertTrue(shared.getSelections().getFirst().isQueryable());
        assertEquals("[Organization]", domain(child(agent, "name", "Organization")));
    }

    @Test
    void templateArgsConverted() {
        // The int literal 2 becomes BigInteger 2, and "kind" replaces its default; raw and flag
        // were not given and have no default, so they are absent.
        Operation person = parse(templated(), "{ person { relatives(args: {depth: 2, kind: \"x\"}) { id } } }", Map.of());
        assertEquals(Map.of("depth", BigInteger.TWO, "kind", "x"), args(person));
    }

    @Test
    void templateArgsByTypeWithDefaultsAndErrors() {
        String query = "query($a: Relatives_Args) { person { relatives(args: $a) { id } } }";
        // String variable values are converted by the key's type: "3" gives BigInteger 3 and
        // "TRUE" for the condition gives true. The sparql value stays verbatim, quotes included,
        // while the defaulted kind comes back with its quote, apostrophe and newline
        // backslash-escaped.
        Map<String, Object> given = new HashMap<>(Map.of("depth", "3", "raw", "?s \"x\"", "flag", "TRUE"));
        assertEquals(Map.of("depth", BigInteger.valueOf(3), "raw", "?s \"x\"", "flag", true, "kind", "a\\\"b\\'\\n"),
                args(parse(templated(), query, Map.of("a", given))));
        // no "args": the template defaults
        assertEquals(Map.of("depth", BigInteger.ONE, "kind", "a\\\"b\\'\\n"), args(parse(templated(), query, Map.of())));
        // A value that is not a map fails the whole parse with an InvalidOperationException.
        InvalidOperationException e = assertThrows(InvalidOperationException.class,
                () -> parse(templated(), query, Map.of("a", 5)));
        assertTrue(e.getMessage().contains("mapping of template keys"));
    }

    @Test
    void templateListDefaultConvertedPerRequest() {
        SomlSchema schema = templated();
        // A mutable list default checks that conversion works on a copy: each parse escapes the
        // apostrophe, two parses give equal maps, and the schema's own list keeps the raw string.
        List<Object> tags = new ArrayList<>(List.of("x'y"));
        schema.getObjects().get("Person").getProperty("relatives").orElseThrow().getSparqlTemplate().getKeys()
                .put("tags", new TemplateArgs("string", tags));
        String query = "{ person { relatives { id } } }";
        Map<String, Object> first = args(parse(schema, query, Map.of()));
        assertEquals(List.of("x\\'y"), first.get("tags"));
        assertEquals(first, args(parse(schema, query, Map.of())));
        assertEquals(List.of("x'y"), tags);
    }

    @Test
    void templateBindingsMakeSelectionsNotQueryable() {
        // Outside "relatives" the query selects age and friends { id }; inside it, id, age and
        // friends { id age }, so each binding has a selection to act on.
        Operation person = parse(templated(),
                "{ person { age friends { id } relatives { id age friends { id age } } } }", Map.of());
        Selectable relatives = child(person, "relatives", null);
        Selectable below = child(relatives, "friends", null);
        // external "age" and nested subject-based "friends.id": siblings
        assertFalse(child(person, "age", null).isQueryable());
        assertFalse(child(child(person, "friends", null), "id", null).isQueryable());
        // nested value-based "friends.age": below; plain internal "id": untouched
        assertFalse(child(below, "age", null).isQueryable());
        // Bindings leave "relatives" itself queryable, along with its own id and age and the id
        // below its friends.
        assertTrue(relatives.isQueryable() && child(relatives, "id", null).isQueryable()
                && child(relatives, "age", null).isQueryable() && child(below, "id", null).isQueryable());
    }

    @Test
    void selectionWithoutRequestedChildrenCleaned() {
        // The query goes in as a graphql-java Document; friends has arguments but no
        // sub-selection.
        Operation person = parse(templated(),
                Parser.parse("{ person { id friends(orderBy: {name: ASC}, lang: \"en\") } }"), Map.of());
        Selectable friends = child(person, "friends", null);
        // Having no requested children, friends is marked not requested and its arguments are
        // cleared; one child remains under it, and the parent person stays requested.
        assertFalse(friends.isRequestedByUser());
        assertTrue(friends.getArguments().isEmpty());
        assertEquals(1, friends.getSelections().size());
        assertTrue(person.isRequestedByUser());
    }

    @Test
    void orderPathsStayOperationsEmptiedMutationsKept() {
        // registered after the cleaning, Hide still runs before it
        GraphQlQueryParser parser = new GraphQlQueryParser(Example.graphQlSchema(Example.SDL), Example.schema())
                .addOperationPostProcessor(new RemoveEmptySelectionsPostProcessor())
                .addOperationPostProcessor(new Hide("age", new ArrayList<>()));
        // Hide removes every "age". The first person orders by friends.age and selects friends {
        // age }; the second, aliased p, orders by age and selects only age.
        List<Operation> operations = parser.parse(Parser.parse("{ person(orderBy: {friends: {age: ASC}}) "
                + "{ id friends { age } } p: person(orderBy: {age: ASC}) { age } }"), null, new Variables(), null, null);
        // friends keeps the one child that the order path needs, yet it is neither ignored nor
        // requested.
        Selectable friends = child(operations.getFirst(), "friends", null);
        assertEquals(1, friends.getSelections().size());
        assertFalse(friends.isIgnored() || friends.isRequestedByUser());
        // The second operation is still returned, emptied of selections and arguments and marked
        // not requested.
        Operation emptied = operations.get(1);
        assertTrue(emptied.getSelections().isEmpty() && emptied.getArguments().isEmpty());
        assertFalse(emptied.isRequestedByUser());
        // A mutation whose response only selects age stays requested and keeps its "objects"
        // argument and its one selection.
        Operation mutation = parser.parse("mutation { create_Person(objects: {id: \"p1\"}) { person { age } } }", null,
                new Variables(), null, null).getFirst();
        assertTrue(mutation.isRequestedByUser() && mutation.getArguments().containsKey("objects"));
        assertEquals(1, mutation.getSelections().size());
    }

    @Test
    void processorsRunByOrderThroughTheFilter() {
        // Shared by all three processors, so the assertion below shows the order of their calls.
        List<String> log = new ArrayList<>();
        // The lambda has no @Order while both Hide processors carry 850. The filter admits Hide
        // for every operation but the lambda only for "agent".
        new GraphQlQueryParser(Example.graphQlSchema(Example.SDL), Example.schema())
                .addOperationPostProcessor((operation, context) -> log.add("unordered"))
                .addOperationPostProcessor(new Hide("a", log))
                .addOperationPostProcessor(new Hide("b", log))
                .setOperationPostProcessorFilter((processor, operation) -> processor instanceof Hide
                        || operation.getName().equals("agent"))
                .parse("{ person { id } agent { id } }", null, new Variables(), null, null);
        // For person the lambda is filtered out; for agent it runs after both ordered processors,
        // and equally ordered ones keep their registration order, a then b.
        assertEquals(List.of("a", "b", "a", "b", "unordered"), log);
    }
}
