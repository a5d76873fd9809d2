/*
 * Runs the parsing pipeline end to end. schema() builds the SOML shapes, graphQlSchema turns the
 * SDL text into a schema, and parser() joins both with five operation post-processors. main parses
 * one request, then prints each resulting operation followed by its selection tree. The two
 * schemas must agree on type and field names, because the traversal looks each requested field up
 * in both: the GraphQL type for validation and typing, the SOML shape for properties. Validation
 * errors and GraphQL exceptions are printed as plain messages instead of propagating out of main.
 */
package com.zenvatra.example;

import com.zenvatra.graphql.parser.ExternalVariableSparqlTemplatesHandler;
import com.zenvatra.graphql.parser.FragmentGeneratorPostProcessor;
import com.zenvatra.graphql.parser.GraphQlQueryParser;
import com.zenvatra.graphql.parser.LangStringFilterPostProcessor;
import com.zenvatra.graphql.parser.LangStringOrderPostProcessor;
import com.zenvatra.graphql.parser.RemoveEmptySelectionsPostProcessor;
import com.zenvatra.graphql.parser.exceptions.InvalidOperationException;
import com.zenvatra.models.Operation;
import com.zenvatra.models.PropertyShape;
import com.zenvatra.models.Selectable;
import com.zenvatra.models.Shape;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.query.Variables;

import graphql.GraphQLException;
import graphql.schema.GraphQLSchema;
import graphql.schema.idl.SchemaParser;
import graphql.schema.idl.UnExecutableSchemaGenerator;

import java.util.List;

/**
 * Uses the library as a caller would: builds a small semantic schema and the matching GraphQL
 * schema, then validates and parses the request given on the command line and prints each
 * Operation. Usage: Example [query [operationName]].
 */
public class Example {

    /**
     * The GraphQL schema that matches {@link #schema()}.
     */
    public static final String SDL = """
            type Query {
              person(ID: [ID], where: Person_Where, orderBy: [Person_OrderBy], lang: String, limit: Int): [Person]
              agent(where: Agent_Where, lang: String): [Agent]
            }
            type Mutation {
              create_Person(objects: [Person_Input!]!, graph: String): Person_Mutation_Response
              update_Person(where: Person_Where, objects: Person_Update!, graph: String): Person_Mutation_Response
            }
            type Person_Mutation_Response { person: [Person] }
            type Literal { value: String lang: String }
            interface Agent { id: ID! name(lang: String, value: String_Where): Literal }
            type Person implements Agent {
              id: ID! name(lang: String, value: String_Where): Literal age: Int
              friends(where: Person_Where, orderBy: [Person_OrderBy], lang: String, limit: Int): [Person]
            }
            type Student implements Agent { id: ID! name(lang: String, value: String_Where): Literal age: Int grade: Int }
            type Organization implements Agent { id: ID! name(lang: String, value: String_Where): Literal }
            enum _OrderDirection { ASC DESC }
            input String_Where { EQ: String NE: String IN: [String] NIN: [String] LT: String GT: String }
            input Int_Where { EQ: Int NE: Int IN: [Int] NIN: [Int] LT: Int LTE: Int GT: Int GTE: Int }
            input Person_Where {
              AND: [Person_Where!] OR: [Person_Where!] NOT: Person_Where ID: [ID]
              name: String_Where age: Int_Where friends: Person_Where _ifStudent: Student_Where
            }
            input Student_Where { age: Int_Where grade: Int_Where }
            input Agent_Where { ID: [ID] name: String_Where }
            input Person_OrderBy { name: _OrderDirection age: _OrderDirection }
            input Literal_Input { value: String lang: String }
            input Literal_Update { value: String lang: String replace: Boolean }
            input Person_Input { id: ID name: Literal_Input age: Int friends: Person_Friends_Input }
            input Person_Friends_Input { ids: [ID] where: Person_Where person: [Person_Input!] }
            input Person_Update { id: ID name: [Literal_Update] age: Int friends: [Person_Friends_Update] }
            input Person_Friends_Update { ids: [ID] where: Person_Where patch: [ID] replace: Boolean person: Person_Update }
            """;

    /**
     * Used when no query argument is given. It combines a where filter, an orderBy, a lang
     * argument on a langString field and a nested multivalued selection, so the printed tree shows
     * arguments at two levels.
     */
    private static final String DEFAULT_QUERY =
            "{ person(where: {age: {GT: 30}}, orderBy: {name: ASC}) { id name(lang: \"en\") { value } friends { id } } }";

    /**
     * An abstract Agent, whose scalar "id" an update may change, with the subtypes Person and
     * Organization (which maps its name to another RDF property), and Student, a Person.
     */
    public static SomlSchema schema() {
        SomlSchema schema = new SomlSchema();
        // Registers the voc prefix that the rdf properties "voc:name" and "voc:legalName" below
        // are written with.
        schema.getPrefixes().put("voc", "http://example.com/voc#");
        Shape agent = new Shape("Agent");
        agent.setAbstract(true);
        agent.setName("name");
        agent.addProperty(new PropertyShape("id", "string"));
        agent.addProperty(new PropertyShape("name", "langString").setRdfProp("voc:name"));
        // Person declares only age and friends itself; id and name come from Agent through
        // setInherits, matching the Person fields of the SDL.
        Shape person = new Shape("Person");
        person.setInherits(List.of("Agent"));
        person.addProperty(new PropertyShape("age", "int"));
        // Multivalued with range Person, mirroring the [Person] list type of friends in the SDL.
        person.addProperty(new PropertyShape("friends", "Person").setMultivalued(true));
        Shape student = new Shape("Student");
        student.setInherits(List.of("Person"));
        student.addProperty(new PropertyShape("grade", "int"));
        Shape organization = new Shape("Organization");
        organization.setInherits(List.of("Agent"));
        organization.addProperty(new PropertyShape("name", "langString").setRdfProp("voc:legalName"));
        // Each shape is added only after its properties are set. addShape returns the schema, so
        // the four calls chain into the returned value.
        return schema.addShape(agent).addShape(person).addShape(student).addShape(organization);
    }

    public static GraphQLSchema graphQlSchema(String sdl) {
        // A schema without data fetchers is enough here, since the traversal only reads root
        // types, types and field definitions from it.
        return UnExecutableSchemaGenerator.makeUnExecutableSchema(new SchemaParser().parse(sdl));
    }

    /**
     * A parser with the five post-processors registered.
     */
    public static GraphQlQueryParser parser(GraphQLSchema graphQlSchema, SomlSchema schema) {
        // addOperationPostProcessor returns the parser, so the five registrations chain into the
        // returned value.
        return new GraphQlQueryParser(graphQlSchema, schema)
                .addOperationPostProcessor(new LangStringOrderPostProcessor())
                .addOperationPostProcessor(new FragmentGeneratorPostProcessor())
                .addOperationPostProcessor(new LangStringFilterPostProcessor())
                .addOperationPostProcessor(new RemoveEmptySelectionsPostProcessor())
                .addOperationPostProcessor(new ExternalVariableSparqlTemplatesHandler());
    }

    public static void main(String[] args) {
        String query = args.length > 0 ? args[0] : DEFAULT_QUERY;
        // The second argument is read only when two are given, e.g. running with just '{ person {
        // id } }' parses with a null operation name.
        String operationName = args.length > 1 ? args[1] : null;
        // Both schemas come from the constants of this class, so the field names the traversal
        // looks up in each stay consistent.
        GraphQlQueryParser parser = parser(graphQlSchema(SDL), schema());
        try {
            for (Operation operation : parser.parse(query, operationName, new Variables(), null, null)) {
                // The simple class name shows which Operation implementation was built for the
                // field; getType is the short IRI of the field's return type.
                System.out.println(operation.getClass().getSimpleName() + " " + operation.getType()
                        + " " + operation.getArguments());
                // Starts at two spaces so the selections sit below their operation line.
                print(operation, "  ");
            }
        } catch (InvalidOperationException e) {
            // Each collected error goes on its own line, so a request with several problems lists
            // all of them.
            e.getErrors().forEach(error -> System.out.println(error.getMessage()));
        } catch (GraphQLException e) {
            System.out.println(e.getMessage());
        }
    }

    private static void print(Selectable selectable, String indent) {
        // Depth first: a child is printed, then its own children two spaces deeper. The operation
        // itself is printed by main, so the walk starts at its direct selections, and a selection
        // without children ends the recursion.
        for (Selectable child : selectable.getSelections()) {
            System.out.printf("%s%s alias=%s type=%s definedIn=%s requested=%s queryable=%s ignored=%s inFragment=%s"
                            + " domain=%s where=%s arguments=%s%n", indent, child.getName(), child.getAlias(),
                    child.getType(), child.getDefinedIn(), child.isRequestedByUser(), child.isQueryable(),
                    child.isIgnored(), child.isInFragment(), child.getDomainConstraints(),
                    child.getWhereSelections(), child.getArguments());
            print(child, indent + "  ");
        }
    }
}
