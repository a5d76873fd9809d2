/*
 * Tests two things: that AddMinus turns a negated existence filter into a MINUS term only when
 * repository statistics make it cheaper, and how FilterExpressionOptimizer's traversal reacts to
 * the TraversalControl values an optimization returns. Where-filters are parsed from GraphQL text
 * by a parser built over the example schema plus a memberOf property. Each is optimized against
 * one endpoint, and the string form of the result is compared. A configurable anonymous
 * optimization replaces terms by name and appends every name it visits to a shared log, so tests
 * can check both the result and the visit order.
 */
package com.zenvatra.graphql.parser.argument.optimization;

import com.zenvatra.example.Example;
import com.zenvatra.graphql.Fixture;
import com.zenvatra.graphql.parser.GraphQlQueryParser;
import com.zenvatra.models.OperationType;
import com.zenvatra.models.PropertyShape;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.query.Exists;
import com.zenvatra.models.query.ExpressionCollection;
import com.zenvatra.models.query.ExpressionTerm;
import com.zenvatra.models.query.ExpressionValue;
import com.zenvatra.models.query.ExpressionsFactory;
import com.zenvatra.models.query.Node;
import com.zenvatra.models.query.Not;
import com.zenvatra.models.query.TraversalControl;
import com.zenvatra.models.query.Value;
import com.zenvatra.models.query.Variables;
import com.zenvatra.soaas.common.connection.Endpoint;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static com.zenvatra.models.query.TraversalControl.CANCEL;
import static com.zenvatra.models.query.TraversalControl.CONTINUE;
import static com.zenvatra.models.query.TraversalControl.QUIT;
import static com.zenvatra.models.query.TraversalControl.RERUN;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** AddMinus (NOT EXISTS to MINUS by statistics) and the rules of the FilterExpressionOptimizer. */
class FilterOptimizationTest {

    /**
     * Matched by reference in addMinus, so statistics are found only for this exact instance.
     */
    private static final Endpoint ENDPOINT = new Endpoint();
    private static final GraphQlQueryParser PARSER;
    /**
     * A filter that reaches Organization through memberOf; MINUS is the text its rewrite is
     * expected to print as.
     */
    private static final String M = "{memberOf: {name: {EQ: \"A\"}}}";
    private static final String TWO = "{age: {EQ: 1}, name: {EQ: \"A\"}}";
    private static final String MINUS = "MINUS[memberOf[name[EQ \"A\"]]]";

    // friends ranges over its own shape, so both estimates are equal: memberOf ranges over another
    static {
        SomlSchema schema = Example.schema();
        // Person gets memberOf in the model here and in the input types below; without both, the
        // parser has no memberOf to resolve.
        schema.getObjects().get("Person").addProperty(new PropertyShape("memberOf", "Organization"));
        PARSER = Fixture.parser(schema, "input Org_Where { name: String_Where }"
                + " extend input Person_Where { memberOf: Org_Where }");
    }

    private final List<String> log = new ArrayList<>();

    /**
     * Wraps the filter in a person query with no variables and takes the where argument of the
     * first parsed field; orElseThrow fails the test if no where argument came out.
     */
    private static ExpressionValue<?> where(String where) {
        return PARSER.parse("{ person(where: " + where + ") { id } }", null, new Variables(), null, null)
                .get(0).getArguments().getWhere().orElseThrow();
    }

    // AddMinus over 1000 persons and the given number of organizations, for ENDPOINT only
    private static AddMinus addMinus(long organizations) {
        RepoStatistics stats = new RepoStatistics().setShapeCount("Person", 1000)
                .setShapeCount("Organization", organizations);
        // The lambda returns null for any endpoint other than ENDPOINT.
        return new AddMinus(endpoint -> endpoint == ENDPOINT ? stats : null);
    }

    private static String run(FilterExpressionOptimization optimization, ExpressionValue<?> where) {
        // Builds a fresh optimizer holding only the given optimization; String.valueOf prints
        // "null" should the result be null.
        return String.valueOf(new FilterExpressionOptimizer().addOptimization(optimization).optimize(where, ENDPOINT));
    }

    private static String minus(String where) {
        return run(addMinus(10), where(where));
    }

    @Test
    void notExistsBecomesMinusWhenCheaper() {
        String not = "{NOT: " + M + "}";
        // With 10 organizations against 1000 persons, the rewrite wins, and the MINUS term takes
        // the NOT's place in the root collection.
        assertEquals("COLLECTION[" + MINUS + "]", minus(not));
        // 900 organizations x 1.2 is not below 1000 persons
        assertEquals("COLLECTION[NOT[EXISTS[memberOf[name[EQ \"A\"]]]]]", run(addMinus(900), where(not)));
    }

    @Test
    void notOfOrSplitsOffMinus() {
        // Only the memberOf branch leaves the negated OR. With one branch left, as in the next
        // assertion, the OR is dropped and NOT wraps that branch directly.
        assertEquals("COLLECTION[" + MINUS + ", NOT[OR[age[EQ 1], age[EQ 2]]]]",
                minus("{NOT: {OR: [{age: {EQ: 1}}, " + M + ", {age: {EQ: 2}}]}}"));
        assertEquals("COLLECTION[" + MINUS + ", NOT[age[EQ 1]]]", minus("{NOT: {OR: [{age: {EQ: 1}}, " + M + "]}}"));
    }

    @Test
    void leftUnchanged() {
        // no parse puts an id node right in an Exists
        ExpressionValue<?> idExists = new ExpressionCollection()
                .addTerm(new Not().addTerm(new Exists().addTerm(ExpressionsFactory.node("id", null, null)
                        .append(new ExpressionTerm("EQ", new Value<>("x"))))));
        // Built by hand; a negated Exists over an id node is kept as it is.
        assertEquals("COLLECTION[NOT[EXISTS[id[EQ \"x\"]]]]", run(addMinus(10), idExists));
        // A NOT beside another field and a NOT nested under friends both come out equal to the
        // unoptimized parse.
        for (String w : List.of("{age: {EQ: 3}, NOT: " + M + "}", "{friends: {NOT: " + M + "}}")) {
            assertEquals(where(w).toString(), minus(w));
        }
    }

    @Test
    void excludedOperationIsSkipped() {
        AddMinus addMinus = addMinus(10);
        // AddMinus is skipped for UPDATE, so the same filter is rewritten only for QUERY.
        addMinus.setExcludedOperations(List.of(OperationType.UPDATE));
        FilterExpressionOptimizer optimizer = new FilterExpressionOptimizer().addOptimization(addMinus);
        String not = "{NOT: " + M + "}";
        assertEquals(where(not).toString(), optimizer.optimize(where(not), OperationType.UPDATE, ENDPOINT).toString());
        assertEquals("COLLECTION[" + MINUS + "]", optimizer.optimize(where(not), OperationType.QUERY, ENDPOINT).toString());
    }

    /**
     * Replaces (null: removes) the nodes named {@code name} and the collections under a node when
     * {@code name} is "COLLECTION"; logs the nodes and the root it visits.
     */
    private FilterExpressionOptimization edit(String name, ExpressionTerm with, TraversalControl control,
                                              TraversalControl rootControl) {
        return new AbstractFilterOptimization() {
            @Override
            public TraversalControl visit(Node<?> node, OptimizationContext context) {
                log.add(node.getName());
                return edit(node, context);
            }

            @Override
            public TraversalControl visit(ExpressionCollection collection, OptimizationContext context) {
                // Only a collection under a node is edited like a node; the root collection is
                // just logged as ROOT and answers with rootControl.
                if (context.getParentNode() != null) {
                    return edit(collection, context);
                }
                log.add("ROOT");
                return rootControl;
            }

            private TraversalControl edit(ExpressionTerm term, OptimizationContext context) {
                // Terms with other names are left alone and the walk goes on.
                if (!term.getName().equals(name)) {
                    return CONTINUE;
                }
                // A null replacement removes the current term.
                context.replaceCurrentWith(with);
                return control;
            }
        };
    }

    @Test
    void removalRevisitsParentUnlessCancelled() {
        assertEquals("COLLECTION[name[EQ \"A\"]]", run(edit("age", null, CONTINUE, CONTINUE), where(TWO)));
        // Removing age with CONTINUE makes the walk go back to the root, so ROOT and name each
        // appear twice.
        assertEquals(List.of("ROOT", "age", "name", "ROOT", "name"), log);
        log.clear();
        run(edit("age", null, CONTINUE, CANCEL), where(TWO));
        // When the root answers CANCEL, both children are still visited once, but the root is not
        // revisited after the removal.
        assertEquals(List.of("ROOT", "age", "name"), log);
    }

    @Test
    void editsUnderNode() {
        // Removing the collection under age leaves an empty age node; replacing it puts X under
        // age.
        assertEquals("COLLECTION[age[]]", run(edit("COLLECTION", null, CONTINUE, CONTINUE), where("{age: {EQ: 1}}")));
        ExpressionTerm x = new ExpressionTerm("X", Value.NULL_VALUE);
        assertEquals("COLLECTION[age[X null]]", run(edit("COLLECTION", x, CONTINUE, CONTINUE), where("{age: {EQ: 1}}")));
    }

    @Test
    void quitKeepsEditsAndRerunRestarts() {
        ExpressionTerm x = new ExpressionTerm("X", Value.NULL_VALUE);
        // QUIT stops right after the first edit: the replacement stays, and name is kept but never
        // visited.
        assertEquals("COLLECTION[X null, name[EQ \"A\"]]", run(edit("age", x, QUIT, CONTINUE), where(TWO)));
        assertEquals(List.of("ROOT", "age"), log);
        log.clear();
        assertEquals("COLLECTION[name[EQ \"A\"]]", run(edit("age", null, RERUN, CONTINUE), where(TWO)));
        // RERUN restarts at the root right after the removal; only the first four entries are
        // checked.
        assertEquals(List.of("ROOT", "age", "ROOT", "name"), log.subList(0, 4));
    }
}
