/*
 * Tests that update_Person mutations parse into Change records. The "where" ID becomes the
 * change's target id. Scalars are either added or replaced, and object properties can connect ids,
 * connect by filter, patch nested objects or, with an experimental feature on, create them. The
 * update helper builds a query from literal where and objects text and returns the "objects"
 * argument. The errors helper passes both as variables on a given schema and returns the errors of
 * the expected InvalidOperationException.
 */
package com.zenvatra.graphql.parser.argument;

import com.zenvatra.example.Example;
import com.zenvatra.graphql.Fixture;
import com.zenvatra.graphql.parser.exceptions.InvalidOperationException;
import com.zenvatra.models.OperationType;
import com.zenvatra.models.Shape;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.mutation.Change;
import com.zenvatra.models.mutation.ChangePreconditions;
import com.zenvatra.models.mutation.IdSelector;
import com.zenvatra.models.mutation.PropertyChange;
import com.zenvatra.models.query.Variables;
import com.zenvatra.soaas.experimental.ExperimentalFeatures;

import graphql.GraphQLError;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

/** Update mutations parsed into Changes by UpdateMutationArgumentParser. */
class UpdateMutationTest {

    @SuppressWarnings("unchecked")
    private static List<Change> update(String where, String objects) {
        // Splices the literal text into the query, so the where and objects strings must be valid
        // GraphQL input syntax.
        return (List<Change>) Fixture.parseOne("mutation { update_Person(where: " + where + ", objects: " + objects
                + ") { person { id } } }", Map.of()).getArguments().get("objects");
    }

    private static PropertyChange only(Change change) {
        // The change's text is the failure message, which shows every property change when the
        // count is off.
        assertEquals(1, change.getChanges().size(), change.toString());
        return change.getChanges().get(0);
    }

    @Test
    void updateSelectsTheWhereIdAndReplaces() {
        List<Change> changes = update("{ID: \"p1\"}", "{age: 31}");
        assertEquals(1, changes.size());
        Change change = changes.get(0);
        assertEquals(OperationType.UPDATE, change.getType());
        // The where's ID becomes the actual change id, and no ids are left in the precondition
        // itself.
        assertEquals("p1", change.getPreconditions().getActualChangeId());
        assertTrue(IdSelector.collectIds(change.getPreconditions().getPrecondition()).isEmpty());
        PropertyChange age = only(change);
        // A plain scalar value replaces the stored one; its value is compared as text so the
        // numeric type does not matter.
        assertTrue(age.isReplace());
        assertEquals("31", age.getValues().get(0).toString());
        // each of several objects updates the where's id
        List<Change> two = (List<Change>) Fixture.parseOne("mutation($o: Person_Update!) { update_Person(where:"
                + " {ID: \"p1\"}, objects: $o) { person { id } } }", Map.of("o", List.of(Map.of("age", 1),
                Map.of("age", 2)))).getArguments().get("objects");
        assertEquals(List.of("p1", "p1"), two.stream().map(c -> c.getPreconditions().getActualChangeId()).toList());
    }

    @Test
    void scalarOperatorsAndDeleteAll() {
        // A list of tagged values adds them instead of replacing, and an empty list for friends
        // replaces with nothing.
        List<PropertyChange> list = update("{ID: \"p1\"}",
                "{name: [{value: \"Anna\", lang: \"en\"}], friends: []}").get(0).getChanges();
        assertEquals(List.of(Map.of("value", "Anna", "lang", "en")), list.get(0).getValues());
        assertFalse(list.get(0).isReplace());
        // The map form with "replace: true" replaces, and its values hold only the value "Bo";
        // friends set to null also replaces with an empty list.
        List<PropertyChange> map = update("{ID: \"p1\"}",
                "{name: {value: \"Bo\", replace: true}, friends: null}").get(0).getChanges();
        assertEquals(List.of("Bo"), map.get(0).getValues());
        assertTrue(map.get(0).isReplace());
        // Both forms, [] and null, give a replace with no values.
        for (PropertyChange friends : List.of(list.get(1), map.get(1))) {
            assertTrue(friends.isReplace() && friends.getValues().isEmpty());
        }
    }

    @Test
    void objectPropertiesConnectFilterPatchAndReplace() {
        // Three friends entries: connect p3 by id, connect by a filter, and patch p2 with a nested
        // person update. Only the patch adds a second Change.
        List<Change> changes = update("{ID: \"p1\"}", "{friends: [{ids: [\"p3\"]}, {where: {age: {LT: 5}}},"
                + " {patch: \"p2\", person: {age: 6}}]}");
        assertEquals(2, changes.size());
        List<PropertyChange> friends = changes.get(0).getChanges();
        assertEquals(List.of("p3"), friends.get(0).getValues());
        // The filter entry has no values of its own; its condition sits in getWhere.
        assertTrue(friends.get(1).getValues().isEmpty());
        assertTrue(friends.get(1).getWhere().toString().contains("LT"));
        ChangePreconditions nested = changes.get(1).getPreconditions();
        // The patch change points back to the update that contains it and to the friends relation.
        assertSame(changes.get(0), nested.getParentChange());
        assertEquals("friends", nested.getIncomingRelation().getName());
        assertEquals("p2", nested.getActualChangeId());
        assertEquals("6", only(changes.get(1)).getValues().get(0).toString());

        PropertyChange replace = only(update("{ID: \"p1\"}", "{friends: {replace: true, ids: [\"p4\"]}}").get(0));
        assertTrue(replace.isReplace());
        assertEquals(List.of("p4"), replace.getValues());
    }

    @Test
    void nestedCreateWithTheFeature() {
        // The feature is global state, so it is switched off again in finally, leaving other tests
        // to run with nested creates disabled.
        NestedUpdateFeature feature = ExperimentalFeatures.getFeature(NestedUpdateFeature.class);
        feature.setNestedCreateEnabled(true);
        try {
            List<Change> changes = update("{ID: \"p1\"}", "{friends: {person: {id: \"p9\", age: 7}}}");
            Change created = changes.get(1);
            assertEquals(OperationType.CREATE, created.getType());
            assertEquals("p9", created.getId());
            assertSame(changes.get(0), created.getPreconditions().getParentChange());
            // The created id is also added as a value of the parent's friends property.
            assertEquals(List.of("p9"), only(changes.get(0)).getValues());
        } finally {
            feature.setNestedCreateEnabled(false);
        }
    }

    @Test
    void errorsAreReportedTogether() {
        // Adds Party, a union of Person and Organization, so a friends entry can name a union
        // type.
        SomlSchema schema = Example.schema();
        Shape party = new Shape("Party");
        party.setUnionOf(List.of("Person", "Organization"));
        schema.addShape(party);
        Map<String, Object> age = Map.of("age", 1);
        // An id on the updated object and seven friends entries, each breaking a different rule;
        // with a where that filters on age, the errors add up to eight.
        Map<String, Object> objects = Map.of("id", "new", "friends", List.of(
                Map.of("patch", "p2", "where", Map.of("age", Map.of("LT", 5))),
                Map.of("replace", true, "ids", List.of("p4")),
                Map.of("patch", "p2", "person", age, "student", age),
                Map.of("patch", "p2", "person", Map.of("id", "x")),
                Map.of("agent", age), Map.of("party", age), Map.of("person", age)));
        String messages = errors(schema, Map.of("w", Map.of("age", Map.of("GT", 1)), "o", objects)).stream()
                .map(GraphQLError::getMessage).collect(Collectors.joining("\n"));
        // One message per line, so the line count is the number of errors; the joined text is
        // printed on failure.
        assertEquals(8, messages.lines().count(), messages);
        for (String text : List.of("'replace: true' cannot be combined", "'patch' and 'where' cannot be used",
                "one type only, but got the types", "id of a nested object cannot",
                "abstract type 'Agent'", "union type 'Party'", "required to use 'patch' or 'where'",
                "selects exactly one object")) {
            assertTrue(messages.contains(text), text);
        }
        // An unknown key in the objects variable is reported by name.
        assertTrue(errors(schema, Map.of("o", Map.of("nope", 1))).get(0).getMessage().contains("Unknown property nope"));
    }

    private static List<GraphQLError> errors(SomlSchema schema, Map<String, Object> variables) {
        // $w is optional, so the unknown-key case can omit it.
        String query = "mutation($w: Person_Where, $o: Person_Update!) { update_Person(where: $w, objects: $o)"
                + " { person { id } } }";
        // Fails the test unless parsing throws; returns every error the exception collected.
        return assertThrows(InvalidOperationException.class, () -> Fixture.parser(schema, "")
                .parse(query, null, new Variables(variables), null, null)).getErrors();
    }
}
