/*
 * Tests how the "where" argument turns into an expression tree. A map gives a COLLECTION of terms,
 * and logic keys give Or, Not and And. Filters on an object property give Exists, ID gives EQ or
 * IN, and _ifStudent gives an And of a type check and a filter parsed on Student. The person
 * helper wraps a where into a person query whose friends selection has a fixed ID filter, and
 * first returns the top-level term. A last test shows that each use of a variable is converted
 * separately and that the caller's map is left unchanged.
 */
package com.zenvatra.graphql.parser.argument;

import com.zenvatra.graphql.Fixture;
import com.zenvatra.graphql.parser.exceptions.InvalidOperationException;
import com.zenvatra.models.Operation;
import com.zenvatra.models.Selectable;
import com.zenvatra.models.query.And;
import com.zenvatra.models.query.Exists;
import com.zenvatra.models.query.ExpressionCollection;
import com.zenvatra.models.query.ExpressionTerm;
import com.zenvatra.models.query.Node;
import com.zenvatra.models.query.Not;
import com.zenvatra.models.query.Or;
import org.junit.jupiter.api.Test;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The "where" argument of a field becomes an expression tree. */
class WhereFilterTest {

    // the query declares the given variables
    private static Selectable person(String where, String declaration, Map<String, Object> variables) {
        // The nested friends filter is fixed, so idGivesEqOrIn can check a where below the top
        // level.
        return Fixture.parseOne("query" + declaration + " { person(where: " + where
                + ") { friends(where: {ID: \"p1\"}) { id } } }", variables);
    }

    private static ExpressionCollection where(Selectable selectable) {
        // Fails unless a where exists and is an ExpressionCollection, the form a map of filter
        // entries takes.
        return assertInstanceOf(ExpressionCollection.class, selectable.getArguments().getWhere().orElseThrow());
    }

    private static ExpressionTerm first(String where) {
        // The first term of the person's where, with no variables declared.
        return where(person(where, "", Map.of())).getTerms().get(0);
    }

    @Test
    void whereBecomesExpression() {
        // A literal and a variable together; each top-level term is a Node bound to the Person
        // shape.
        ExpressionCollection where = where(person("{name: {EQ: \"Ann\"}, age: {GT: $min}}", "($min: Int)",
                Map.of("min", 30)));
        assertEquals("COLLECTION[name[EQ \"Ann\"], age[GT 30]]", where.toString());
        Node<?> age = (Node<?>) where.getTerms().get(1);
        assertEquals("Person", age.getShape().getId());
        // the Integer variable converted by the int scalar
        Object value = ((ExpressionCollection) age.getValue()).getTerms().get(0).getValue().getValue();
        assertEquals(BigInteger.valueOf(30), value);
    }

    @Test
    void logicOperators() {
        // A list under OR gives one term per item, and a single map under NOT gives one wrapped
        // term.
        Or or = assertInstanceOf(Or.class, first("{OR: [{age: {LT: 10}}, {age: {GT: 90}}]}"));
        assertEquals("OR[age[LT 10], age[GT 90]]", or.toString());
        Not not = assertInstanceOf(Not.class, first("{NOT: {age: {EQ: 1}}}"));
        assertEquals("NOT[age[EQ 1]]", not.toString());
        // a map of several entries stays a collection
        And and = assertInstanceOf(And.class, first("{AND: {age: {GT: 1}, ID: \"p\"}}"));
        assertEquals("AND[COLLECTION[age[GT 1], id[EQ \"p\"]]]", and.toString());
    }

    @Test
    void objectPropertyGivesExists() {
        // A filter on the object property friends is wrapped in Exists, and the inner name node is
        // bound to Person, the range of friends.
        Exists exists = assertInstanceOf(Exists.class, first("{friends: {name: {EQ: \"Bob\"}}}"));
        Node<?> friends = (Node<?>) exists.getTerms().get(0);
        assertEquals("friends[name[EQ \"Bob\"]]", friends.toString());
        Node<?> name = (Node<?>) ((ExpressionCollection) friends.getValue()).getTerms().get(0);
        assertEquals("Person", name.getShape().getId());
    }

    @Test
    void idGivesEqOrIn() {
        // An ID list becomes IN, and a single ID becomes EQ on id.
        Selectable person = person("{ID: [\"p1\", \"p2\"]}", "", Map.of());
        assertEquals("COLLECTION[id[IN [\"p1\", \"p2\"]]]", where(person).toString());
        // a nested field's where
        Selectable friends = person.getSelections().get(0);
        assertEquals("COLLECTION[id[EQ \"p1\"]]", where(friends).toString());
        assertEquals("Person", ((Node<?>) where(friends).getTerms().get(0)).getShape().getId());
    }

    @Test
    void typeFilterIsParsedOnTheType() {
        // The type check comes first, and grade is parsed on the Student shape, which Person
        // lacks.
        And and = assertInstanceOf(And.class, first("{_ifStudent: {grade: {EQ: 5}}}"));
        assertEquals("AND[type[EQ \"Student\"], grade[EQ 5]]", and.toString());
        Node<?> grade = (Node<?>) and.getTerms().get(1);
        assertEquals("Student", grade.getShape().getId());
        // beside an OR and an AND, the type filter keeps both
        assertEquals("COLLECTION[AND[OR[age[LT 10], age[GT 90]], AND[id[EQ \"p\"]], AND[type[EQ \"Student\"],"
                + " grade[EQ 5]]]]", where(person("{OR: [{age: {LT: 10}}, {age: {GT: 90}}], AND: [{ID: \"p\"}],"
                + " _ifStudent: {grade: {EQ: 5}}}", "", Map.of())).toString());
    }

    @Test
    void unknownKeyFailsAndNullGivesNone() {
        // An unknown key arriving through a variable fails the parse, and the error names the key.
        InvalidOperationException e = assertThrows(InvalidOperationException.class,
                () -> person("$w", "($w: Person_Where)", Map.of("w", Map.of("foo", Map.of("EQ", 1)))));
        assertTrue(e.getErrors().get(0).getMessage().contains("'foo'"), e.getMessage());
        // A literal null where gives an empty Optional, not an empty collection.
        assertTrue(person("null", "", Map.of()).getArguments().getWhere().isEmpty());
    }

    @Test
    void eachVariableUseConvertsItsOwnCopy() {
        // the default and the given variable each used twice; $min is neither given nor defaulted
        Map<String, Object> given = Map.of("AND", new ArrayList<>(List.of(Map.of("age", Map.of("GT", 1)))),
                "_ifStudent", Map.of("grade", Map.of("EQ", 2)));
        String before = given.toString();
        List<Operation> operations = Fixture.parse("query($w: Person_Where = {AND: [{age: {GT: 1}}],"
                + " _ifStudent: {grade: {EQ: 2}}}, $v: Person_Where, $min: Int) { a: person(where: $w) { id }"
                + " b: person(where: $w) { id } c: person(where: $v) { id } d: person(where: $v) { id }"
                + " e: person(where: {age: {GT: $min}}) { id } }", Map.of("v", given));
        // a and b use the default and c and d the given map; all four convert to the same tree.
        for (Operation operation : operations.subList(0, 4)) {
            assertEquals("COLLECTION[AND[age[GT 1], type[EQ \"Student\"], grade[EQ 2]]]", where(operation).toString());
        }
        assertEquals(before, given.toString());
        // With $min unset, the GT term drops out, leaving age with an empty operator collection.
        assertEquals("COLLECTION[age[]]", where(operations.get(4)).toString());
    }
}
