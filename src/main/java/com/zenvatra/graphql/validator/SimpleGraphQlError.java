/*
 * Immutable GraphQLError whose message is fixed at construction. The text is capitalized, the
 * query path is appended as " @ 'a/b'", and the severity followed by ": " is prepended unless
 * already present. Equality and hash code use only that message, which lets the LinkedHashSet in
 * GraphQlValidator drop repeats.
 */
package com.zenvatra.graphql.validator;

import com.zenvatra.models.ErrorMessages;
import com.zenvatra.models.extensions.Severity;

import graphql.ErrorClassification;
import graphql.ErrorType;
import graphql.GraphQLError;
import graphql.language.SourceLocation;
import graphql.validation.ValidationError;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class SimpleGraphQlError implements GraphQLError {
	private final String message;
	private final List<SourceLocation> locations;
	/**
	 * Marked transient, so Java serialization skips the classification.
	 */
	private final transient ErrorClassification errorClassification;

	/**
	 * With no query path, nothing is appended to the message.
	 */
	public SimpleGraphQlError( String message, List<SourceLocation> locations,
			ErrorClassification errorClassification ) {
		this( message, locations, errorClassification, null );
	}
	
	public SimpleGraphQlError( ValidationError error ) {
		this( error.getDescription(), error.getLocations(), error.getErrorType(), error.getQueryPath() );
	}
	
	public SimpleGraphQlError( Severity severity, String message, List<SourceLocation> locations,
			ErrorClassification errorClassification, List<String> queryPath ) {
		String msg = mkMessage(message, queryPath);
		// For example, message "argument 'x' bad" with path [q, f] becomes "Argument 'x' bad @
		// 'q/f'" and then gets the severity text and ": " in front; a null severity gives "null:
		// ".
		this.message = StringUtils.prependIfMissing(msg, Objects.toString(severity) + ": ");
		this.locations = locations;
		this.errorClassification = errorClassification;
	}

	public SimpleGraphQlError( String message, List<SourceLocation> locations, ErrorClassification errorClassification,
			List<String> queryPath ) {
		// Severity defaults to ERROR.
		this(Severity.ERROR, message, locations, errorClassification, queryPath);
	}

	private String mkMessage( String msg, List<String> queryPath ) {
		return StringUtils.capitalize( msg ) + toPath( queryPath );
	}
	
	public static SimpleGraphQlError newValidationError( SourceLocation sourceLocation, String message ) {
		// A null location gives null locations, not an empty list.
		return new SimpleGraphQlError( message, sourceLocation == null ? null : Collections.singletonList( sourceLocation ), ErrorType.ValidationError );
	}
	
	public static SimpleGraphQlError newValidationError( com.zenvatra.models.query.SourceLocation sourceLocation, String message ) {
		// Copies the line and column from the model location into a graphql-java one.
		return newValidationError( sourceLocation == null ? null : new SourceLocation( sourceLocation.getLine(), sourceLocation.getColumn() ), message );
	}

	public static SimpleGraphQlError newValidationErrorMessage( com.zenvatra.models.query.SourceLocation sourceLocation, String messageTemplate, Object ... args ) {
		// The message text comes from ErrorMessages.get, using the template and its arguments.
		return newValidationError( sourceLocation == null ? null : new SourceLocation( sourceLocation.getLine(), sourceLocation.getColumn() ), ErrorMessages.get(messageTemplate, args) );
	}
	
	@Override
	public String getMessage() {
		return message;
	}

	@Override
	public List<SourceLocation> getLocations() {
		return locations;
	}

	@Override
	public ErrorClassification getErrorType() {
		return errorClassification;
	}

	private String toPath( List<String> queryPath ) {
		if ( queryPath == null ) {
			return "";
		} else {
			// Segments are joined with "/"; an empty path still adds " @ ''".
			return String.format( " @ '%s'", String.join( "/", queryPath ) );
		}
	}
	
	@Override
	public String toString() {
	    return this.toSpecification().toString();
	}

	@Override
	public int hashCode() {
		return Objects.hash( getMessage() );
	}

	@Override
	public boolean equals( Object error ) {
		if ( !(error instanceof SimpleGraphQlError) ) {
			return false;
		}
		return ((SimpleGraphQlError) error).getMessage().equals( getMessage() );
	}
	
}
