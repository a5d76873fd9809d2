/*
 * Tests that create_Person mutations parse into a Mutation whose "objects" argument is a flat list
 * of Change records, with nested creates placed after their parent and linked to it by
 * preconditions. The parse helper passes the objects as a variable and a fixed graph, on a schema
 * where Person gets "voc:knows", whose range Agent is abstract. One test traces values, filters
 * and ids through the Changes, and the other checks that several input errors come back together
 * in one exception.
 */
package com.zenvatra.graphql.parser.argument;

import com.zenvatra.example.Example;
import com.zenvatra.graphql.Fixture;
import com.zenvatra.graphql.parser.exceptions.InvalidOperationException;
import com.zenvatra.models.Operation;
import com.zenvatra.models.PropertyShape;
import com.zenvatra.models.Selectable;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.mutation.Change;
import com.zenvatra.models.mutation.Mutation;
import com.zenvatra.models.query.Variables;

import graphql.GraphQLError;
import org.junit.jupiter.api.Test;

import java.math.BigInteger;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Create mutations parsed into Changes. */
class CreateMutationTest {

    // the objects come as a variable; Person gets "voc:knows", whose range Agent is abstract
    private static Operation parse(Object objects) {
        SomlSchema schema = Example.schema();
        // In GraphQL input this property is written "voc_knows", as the filter lookup below shows.
        schema.getObjects().get("Person").addProperty(new PropertyShape("voc:knows", "Agent").setMultivalued(true));
        return Fixture.parser(schema, "").parse("mutation($o: [Person_Input!]!) { create_Person(objects: $o,"
                        + " graph: \"urn:g\") { person { id name { value } } } }",
                null, new Variables(Map.of("o", objects)), null, null).get(0);
    }

    private static String changes(Change change) {
        // Renders a Change as "TYPE id shape changes", for example "CREATE p2 Person [age+=[5]]".
        return change.getType() + " " + change.getId() + " " + change.getShape().getId() + " " + change.getChanges();
    }

    private static List<Object> values(Change change, String property) {
        // The values of the first PropertyChange with that name; throws when the property was not
        // changed.
        return change.getChanges().stream().filter(c -> c.getName().equals(property)).findFirst().orElseThrow().getValues();
    }

    @Test
    @SuppressWarnings("unchecked")
    void createsChanges() {
        // Two objects: p1 with a string age, a language-tagged name, friends given by ids, by a
        // filter and by a nested create, and voc_knows given only by a filter; then an object with
        // no id.
        Operation operation = parse(List.of(Map.of("id", "p1", "age", "30",
                "name", Map.of("value", "Ann", "lang", "en"),
                "friends", Map.of("ids", List.of("p3"), "where", Map.of("age", Map.of("GT", 3)),
                        "person", List.of(Map.of("id", "p2", "age", 5))),
                "voc_knows", Map.of("where", Map.of("ID", "a"))), Map.of("age", 7)));
        assertInstanceOf(Mutation.class, operation);
        List<Change> changes = (List<Change>) operation.getArguments().get("objects");
        // The order is p1, then the nested p2 right after its parent, then the id-less object.
        assertEquals(3, changes.size());
        Change p1 = changes.get(0);
        Change p2 = changes.get(1);
        Change random = changes.get(2);
        assertTrue(changes(p1).startsWith("CREATE p1 Person ["));
        // Three property changes for p1: age, name and friends; voc_knows has a filter but no ids,
        // so it gets no PropertyChange.
        assertEquals(3, p1.getChanges().size());
        // The string "30" is converted to BigInteger 30 by the int type.
        assertEquals(List.of(BigInteger.valueOf(30)), values(p1, "age"));
        assertEquals(List.of(Map.of("value", "Ann", "lang", "en")), values(p1, "name"));
        // Ids from "ids" come first, followed by the ids of nested creates.
        assertEquals(List.of("p3", "p2"), values(p1, "friends"));
        // A top-level create has no preconditions; only the nested one gets them.
        assertNull(p1.getPreconditions());
        // the type restriction ANDed with the filter: the range's type, or the concrete ones of an abstract range
        assertTrue(p1.getObjectFilters().get("friends").toString()
                .matches("\\[COLLECTION\\[AND\\[.*type\\[IN \\[\"Person\"]].*, .*age\\[GT 3].*"));
        assertTrue(p1.getObjectFilters().get("voc_knows").toString().matches(
                "\\[COLLECTION\\[AND\\[.*type\\[IN \\[\"Person\", \"Student\", \"Organization\"]].*, .*id\\[EQ \"a\"].*"));
        // the nested create
        assertEquals("CREATE p2 Person [age+=[5]]", changes(p2));
        assertSame(p1, p2.getPreconditions().getParentChange());
        assertEquals("friends", p2.getPreconditions().getIncomingRelation().getName());
        assertTrue(p2.getPreconditions().isSubCreate());
        // a missing id gets a random one
        assertEquals("CREATE " + UUID.fromString(random.getId()) + " Person [age+=[7]]", changes(random));
        // The graph argument reaches every Change, nested ones included.
        changes.forEach(change -> assertEquals("urn:g", change.getGraph()));
        // the response selections
        Selectable person = operation.getSelections().get(0);
        assertEquals("Person_Mutation_Response Person", operation.getType() + " " + person.getType());
        assertEquals("name", person.getSelections().get(1).getProperty().orElseThrow().getName());
        assertEquals("value", person.getSelections().get(1).getSelections().get(0).getName());
    }

    @Test
    void reportsErrorsTogether() {
        // Four objects, one error each. A nested id that repeats p1 is a duplicate. The second
        // top-level p1 is instead reported as setting age again on p1. A language-tagged value on
        // the int age is rejected, as is a nested filter on the unknown foo.
        InvalidOperationException e = assertThrows(InvalidOperationException.class, () -> parse(List.of(
                Map.of("id", "p1", "age", 1, "friends", Map.of("person", List.of(Map.of("id", "p1")))),
                Map.of("id", "p1", "age", 2),
                Map.of("id", "x", "age", Map.of("value", 3, "lang", "en")),
                Map.of("id", "y", "foo", Map.of("where", Map.of("age", Map.of("GT", 1)))))));
        // Errors keep input order, and each carries the path within its object after the "@".
        assertEquals(List.of("ERROR: An object with id 'p1' is already part of this mutation @ 'friends/person/0'",
                "ERROR: A property is set more than once on the object 'p1' @ 'age'",
                "ERROR: Property 'age' of type 'int' does not support language tags @ 'age'",
                "ERROR: Property 'foo' of type 'Person' cannot be used to select nested objects @ 'foo'"),
                e.getErrors().stream().map(GraphQLError::getMessage).toList());
    }
}
