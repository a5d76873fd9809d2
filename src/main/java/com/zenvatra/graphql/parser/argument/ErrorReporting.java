package com.zenvatra.graphql.parser.argument;

import com.zenvatra.graphql.parser.exceptions.InvalidOperationException;
import com.zenvatra.graphql.validator.SimpleGraphQlError;
import com.zenvatra.models.ErrorMessages;
import com.zenvatra.models.query.SourceLocation;

import graphql.GraphQLError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Collects the errors found in mutation input so they are reported together. The no-arg instance
 * is the collector; {@link #newRootReporter(Map)} gives the reporter of one input object and
 * {@link #stepIn(String)}/{@link #stepIn(int)} the reporter of a property or list element below it.
 * All reporters of one collector share its error list.
 * <p>
 * The metadata of a step is the part of its parent's metadata under the step's name or index, so
 * {@code {location: L1, name: {location: L2}}} places errors on "name" at L2 and others at L1.
 */
public class ErrorReporting {
    private static final String LOCATION = "location";

    private final ErrorReporting parent;
    // the property name or list index of this step; null for the collector and a root reporter
    private final Object step;
    private final Object metadata;
    private final List<GraphQLError> errors;

    public ErrorReporting() {
        this(null, null, null, new ArrayList<>());
    }

    private ErrorReporting(ErrorReporting parent, Object step, Object metadata, List<GraphQLError> errors) {
        this.parent = parent;
        this.step = step;
        this.metadata = metadata;
        this.errors = errors;
    }

    /**
     * @param metadata the metadata of one input object, e.g. its "location"
     */
    public ErrorReporting newRootReporter(Map<String, Object> metadata) {
        return new ErrorReporting(this, null, metadata, errors);
    }

    public ErrorReporting stepIn(String property) {
        Object stepMetadata = metadata instanceof Map<?, ?> map ? map.get(property) : null;
        return new ErrorReporting(this, property, stepMetadata, errors);
    }

    public ErrorReporting stepIn(int index) {
        Object stepMetadata = metadata instanceof List<?> list && index >= 0 && index < list.size() ? list.get(index) : null;
        return new ErrorReporting(this, index, stepMetadata, errors);
    }

    /**
     * @return the name of the nearest property step, or null when there is none
     */
    public String getProperty() {
        for (ErrorReporting current = this; current != null; current = current.parent) {
            if (current.step instanceof String property) {
                return property;
            }
        }
        return null;
    }

    /**
     * @return the "location" of the nearest step whose metadata has one, or null
     */
    public SourceLocation getLocation() {
        for (ErrorReporting current = this; current != null; current = current.parent) {
            if (current.metadata instanceof Map<?, ?> map && map.get(LOCATION) instanceof SourceLocation location) {
                return location;
            }
        }
        return null;
    }

    /**
     * @return a new list holding the location, empty when there is none
     */
    public List<SourceLocation> getLocationAsList() {
        List<SourceLocation> locations = new ArrayList<>(1);
        SourceLocation location = getLocation();
        if (location != null) {
            locations.add(location);
        }
        return locations;
    }

    public void addError(String message) {
        errors.add(toError(message));
    }

    /**
     * Adds the error text of the key from {@link ErrorMessages}.
     */
    public void addErrorMessage(String key, Object... args) {
        addError(ErrorMessages.get(key, args));
    }

    /**
     * @return an exception for the single error, to be thrown at once; it is not collected
     */
    public InvalidOperationException createError(String message) {
        return new InvalidOperationException(message, Collections.singletonList(toError(message)));
    }

    /**
     * Throws one exception holding all collected errors, when there are any.
     */
    public void report() {
        if (!errors.isEmpty()) {
            String messages = errors.stream().map(GraphQLError::getMessage).collect(Collectors.joining("; "));
            throw new InvalidOperationException("Invalid input: " + messages, new ArrayList<>(errors));
        }
    }

    // the message gets the path of the steps, e.g. "... @ 'address/0/city'"
    private GraphQLError toError(String message) {
        LinkedList<String> path = new LinkedList<>();
        for (ErrorReporting current = this; current != null; current = current.parent) {
            if (current.step != null) {
                path.addFirst(current.step.toString());
            }
        }
        String text = path.isEmpty() ? message : message + " @ '" + String.join("/", path) + "'";
        return SimpleGraphQlError.newValidationError(getLocation(), text);
    }
}
