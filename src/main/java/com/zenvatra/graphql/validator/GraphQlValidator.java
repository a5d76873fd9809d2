/*
 * Parses a query and collects its validation errors as SimpleGraphQlError objects. validateQuery
 * parses the text, runs the graphql-java Validator, drops some of its errors, runs an
 * ArgumentsValidator pass, and then removes errors with equal messages. Each ValidationError
 * passes through wrapError. wrapError strips a leading "Validation error ... ) : " prefix, and for
 * WrongType argument errors it uses ArgumentSelector to walk the parsed document and put the value
 * as written into the message. A query that fails to parse yields a result with one error and no
 * validation.
 */
package com.zenvatra.graphql.validator;

import com.zenvatra.graphql.parser.ArgumentCollector;

import graphql.ErrorClassification;
import graphql.ErrorType;
import graphql.GraphQLError;
import graphql.language.Argument;
import graphql.language.ArrayValue;
import graphql.language.BooleanValue;
import graphql.language.Document;
import graphql.language.EnumValue;
import graphql.language.Field;
import graphql.language.FloatValue;
import graphql.language.IntValue;
import graphql.language.Node;
import graphql.language.NodeTraverser;
import graphql.language.NodeVisitorStub;
import graphql.language.ObjectField;
import graphql.language.ObjectValue;
import graphql.language.SourceLocation;
import graphql.language.StringValue;
import graphql.parser.InvalidSyntaxException;
import graphql.parser.Parser;
import graphql.schema.GraphQLSchema;
import graphql.util.TraversalControl;
import graphql.util.TraverserContext;
import graphql.validation.ValidationError;
import graphql.validation.ValidationErrorType;
import graphql.validation.Validator;

import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

public class GraphQlValidator {
	private static final List<SourceLocation> DEFAULT_LOCATION = Collections.singletonList( new SourceLocation( 0, 0 ) );
	
	private GraphQLSchema schema;
	private Validator validator;
	private ArgumentsValidator argumentsValidator;
	private Parser parser;

	public GraphQlValidator( GraphQLSchema schema ) {
		this.schema = schema;
		validator = new Validator();
		argumentsValidator = new ArgumentsValidator();
		parser = new Parser();
	}
	
	public ValidatedQuery validateQuery( String query ) {
		final ValidatedQuery result;
		try {
			// Any exception from parsing, not only a syntax error, ends validation here.
			result = new ValidatedQuery( parser.parseDocument( query ) );
		} catch ( Exception exc ) {
			return onSyntaxError( exc );
		}
		validator
				.validateDocument( schema, result.getParsedQuery(), Locale.getDefault() )
				.stream()
				.map( wrapError( result.getParsedQuery() ) )
				.forEach( result::addError );

		// Drops errors whose message has text in square brackets and contains "is not a valid". It
		// runs before the second pass, so errors from that pass are kept.
		result.getErrors().removeIf(error -> error.getMessage().matches(".*\\[.*\\].*") && error.getMessage().contains("is not a valid"));

		argumentsValidator
				.validateDocument( schema, result.getParsedQuery() )
				.stream()
				.map( wrapError( result.getParsedQuery() ) )
				.forEach( result::addError );

		// Remove duplicates
		Set<GraphQLError> deduplicatedErrors = new LinkedHashSet<>(result.getErrors());
		// The set compares errors by message, as SimpleGraphQlError defines equality that way, and
		// it keeps the first of each in its original order.
		result.setErrors(new LinkedList<>(deduplicatedErrors));

		return result;
	}
	
	private Function<ValidationError, SimpleGraphQlError> wrapError( Document parsedQuery ) {
		return error -> {
			error = simplifyValidationErrorDescription(error);
			// Only descriptions that start with "argument" after the prefix is stripped get the
			// value rewrite.
			if (error.getDescription().startsWith("argument")) {
				return simplifyErrorMessage(error, parsedQuery);
			} else {
				return new SimpleGraphQlError(error);
			}
		};
	}

	private ValidationError simplifyValidationErrorDescription( ValidationError error ) {
		String msg = error.getDescription();
		int index = msg.indexOf( SEARCHED_STRING );
		// For example, "Validation error (x) : argument 'a'" becomes "argument 'a'", cut after the
		// first ") : ". The copy keeps the type, extensions, locations and query path. Text
		// without both the prefix and the marker is returned unchanged.
		if ( msg.startsWith( "Validation error" ) && index != -1 ) {
			ValidationError.Builder copyBuilder = ValidationError.newValidationError();
			copyBuilder.validationErrorType( error.getValidationErrorType() );
			copyBuilder.extensions( error.getExtensions() );
			copyBuilder.sourceLocations( error.getLocations() );
			copyBuilder.queryPath( error.getQueryPath() );
			msg = msg.substring( index + SEARCHED_STRING.length() );
			copyBuilder.description( msg );
			return copyBuilder.build();
		} else {
			return error;
		}
	}

	public static final String SEARCHED_STRING = ") : "; 

	/**
	 * For a WrongType error, replaces the value quoted in a message like
	 * 
	 * <pre>
	 * argument 'X' with value 'V' is not a valid 'T' @ 'Y'
	 * </pre>
	 * 
	 * with the value of the argument as written in the query.
	 */
	private SimpleGraphQlError simplifyErrorMessage(ValidationError error, Document parsedQuery) {
		if (error.getValidationErrorType() == ValidationErrorType.WrongType) {
			String description = error.getDescription();
			// Quotes are found in order: the first two enclose the argument path and the third
			// opens the value. For example, "argument 'in.x' with value 'abc' is not a valid
			// 'Int'" gives the path [in, x], and computeValueEnd returns the quote before " is not
			// a valid", so only abc is replaced.
			int argNameStart = description.indexOf( '\'' );
			int argNameEnd = description.indexOf( '\'', argNameStart + 1 );
			int valueStart = description.indexOf( '\'', argNameEnd + 1 );
			int valueEnd = computeValueEnd( description, valueStart );
			String argument = description.substring( argNameStart + 1, argNameEnd );
			String[] argPath = argument.split( "\\." );
			List<String> queryPath = error.getQueryPath();
			ArgumentSelector argumentSelector = new ArgumentSelector( queryPath, Arrays.asList( argPath ) );
			new NodeTraverser().preOrder( argumentSelector, parsedQuery );
			List<Object> valuePath = argumentSelector.valuePath;
			// valuePath stays null when the selector never matched the whole argument path, and
			// the message is then left as it was.
			if ( valuePath != null ) {
				StringBuilder builder = new StringBuilder( description );
				String value;
				if ( !valuePath.isEmpty() ) {
					// Only the first collected value is used; map output such as "{a=1}" is shown
					// as "{a: 1}", while a string or enum value is shown as sent.
					Object first = valuePath.get( 0 );
					value = first instanceof String ? (String) first : Objects.toString( first ).replace( "=", ": " );
				} else {
					// An empty list means the matched value has no visitor that records it, such
					// as a null literal or a variable reference.
					value = "null";
				}
				String newMessage = builder.replace( valueStart + 1, valueEnd, value ).toString();
				return new SimpleGraphQlError( newMessage, error.getLocations(), error.getErrorType(),
						error.getQueryPath() );
			}
		}
		return new SimpleGraphQlError( error );
	}

	/**
	 * Pre-order visitor that finds an argument value by path. Each field whose name matches the
	 * head of queryPath consumes it. Once queryPath is empty, each argument or object field that
	 * matches the head of argPath consumes that head. When argPath empties, valuePath starts
	 * collecting every value visited after that point.
	 */
	private static class ArgumentSelector extends NodeVisitorStub {
		private final Deque<String> queryPath;
		private final Deque<String> argPath;
		/**
		 * Null until the argument is matched. Its first element is the matched value itself,
		 * because pre-order visits that value right after its argument or field.
		 */
		private List<Object> valuePath;

		private ArgumentSelector( List<String> queryPath, List<String> argPath ) {
			this.queryPath = new LinkedList<>( queryPath );
			this.argPath = new LinkedList<>( argPath );
		}

		@Override
		public TraversalControl visitArrayValue( ArrayValue node, TraverserContext<Node> context ) {
			// The whole list is collected as one entry, and its elements are then visited and
			// added too; only the first entry is read.
			if ( valuePath != null ) {
				ArgumentCollector argumentCollector = new ArgumentCollector( Collections.emptyMap(),
						this::stringWrap );
				node.accept( null, argumentCollector );
				valuePath.add( argumentCollector.getValue() );
			}
			return TraversalControl.CONTINUE;
		}
		
		@Override
		public TraversalControl visitBooleanValue( BooleanValue node, TraverserContext<Node> context ) {
			if ( valuePath != null )
				valuePath.add( node.isValue() );
			return TraversalControl.CONTINUE;
		}
		
		@Override
		public TraversalControl visitEnumValue( EnumValue node, TraverserContext<Node> context ) {
			if ( valuePath != null )
				valuePath.add( node.getName() );
			return TraversalControl.CONTINUE;
		}
		
		@Override
		public TraversalControl visitFloatValue( FloatValue node, TraverserContext<Node> context ) {
			if ( valuePath != null )
				valuePath.add( node.getValue() );
			return TraversalControl.CONTINUE;
		}
		
		@Override
		public TraversalControl visitIntValue( IntValue node, TraverserContext<Node> context ) {
			if ( valuePath != null )
				valuePath.add( node.getValue() );
			return TraversalControl.CONTINUE;
		}
		
		@Override
		public TraversalControl visitObjectField( ObjectField node, TraverserContext<Node> context ) {
			return onArgumentNode( node.getName() );
		}

		@Override
		public TraversalControl visitObjectValue( ObjectValue node, TraverserContext<Node> context ) {
			if ( valuePath != null ) {
				ArgumentCollector argumentCollector = new ArgumentCollector( Collections.emptyMap(),
						this::stringWrap );
				node.accept( null, argumentCollector );
				valuePath.add( argumentCollector.getValue() );
			}
			return TraversalControl.CONTINUE;
		}

		/**
		 * Puts a string in double quotes, so that string values differ from enum names in the
		 * message; it is also handed to ArgumentCollector.
		 */
		private Object stringWrap( Object val ) {
			if ( val instanceof String ) {
				return "\"" + val + "\"";
			}
			return val;
		}

		@Override
		public TraversalControl visitStringValue( StringValue node, TraverserContext<Node> context ) {
			if ( valuePath != null )
				valuePath.add( stringWrap( node.getValue() ) );
			return TraversalControl.CONTINUE;
		}

		@Override
		public TraversalControl visitArgument( Argument node, TraverserContext<Node> context ) {
			return onArgumentNode( node.getName() );
		}

		private TraversalControl onArgumentNode( String name ) {
			// After a match, the next argument or object field reached ends the traversal, for
			// example the first field inside a matched object value.
			if ( argPath.isEmpty() ) {
				return TraversalControl.QUIT;
			} else {
				// Arguments count only after the whole query path is consumed, so arguments of
				// enclosing fields, visited while part of the path remains, are skipped.
				if ( queryPath.isEmpty() && name.equals( argPath.peek() ) ) {
					argPath.removeFirst();
					if ( argPath.isEmpty() ) {
						valuePath = new LinkedList<>();
					}
				}
				return TraversalControl.CONTINUE;
			}
		}
		
		@Override
		public TraversalControl visitField( Field node, TraverserContext<Node> context ) {
			if ( queryPath.isEmpty() ) {
				return TraversalControl.CONTINUE;
			} else {
				// A field that does not match leaves the path unchanged, so any later field with
				// the head name can match, not only a direct child.
				if ( node.getName().equals( queryPath.peek() ) ) {
					queryPath.removeFirst();
				}
				return TraversalControl.CONTINUE;
			}
		}
		
	}

	private int computeValueEnd( String description, int valueStart ) {
		// Each search starts at the value's opening quote and returns one less than the phrase's
		// index, which is the value's closing quote. The phrases are tried in a fixed order, and
		// the last quote in the text is the fallback.
		int valueEnd = description.indexOf( " contains a field", valueStart );
		if ( valueEnd > 0 ) {
			return valueEnd -1;
		}
		valueEnd = description.indexOf( " is missing required fields", valueStart );
		if ( valueEnd > 0 ) {
			return valueEnd -1;
		}
		valueEnd = description.indexOf( " is not a valid", valueStart );
		if ( valueEnd > 0 ) {
			return valueEnd -1;
		}
		return description.lastIndexOf( '\'' );
	}

	private ValidatedQuery onSyntaxError( Exception exc ) {
		GraphQLError err;
		// A parser exception keeps its own location, and other GraphQLError exceptions pass
		// through; anything else becomes a validation error at DEFAULT_LOCATION with the
		// exception's message.
		if ( exc instanceof InvalidSyntaxException ) {
			err = new InvalidSyntaxError( (InvalidSyntaxException) exc );
		} else if ( exc instanceof GraphQLError ) {
			err = (GraphQLError) exc;
		} else {
			err = new SimpleGraphQlError( exc.getMessage(), DEFAULT_LOCATION, ErrorType.ValidationError );
		}
		return new ValidatedQuery().addError( err );
	}

	private static class InvalidSyntaxError implements GraphQLError {
		private final InvalidSyntaxException ise;

		InvalidSyntaxError( InvalidSyntaxException ise ) {
			this.ise = ise;
		}

		@Override
		public String getMessage() {
			return ise.getMessage();
		}

		@Override
		public List<SourceLocation> getLocations() {
			// An exception without a location gives null locations rather than an empty list.
			return ise.getLocation() == null ? null : Collections.singletonList( ise.getLocation() );
		}

		@Override
		public ErrorClassification getErrorType() {
			return ErrorType.InvalidSyntax;
		}

		@Override
		public String toString() {
			return this.toSpecification().toString();
		}
	}
}
