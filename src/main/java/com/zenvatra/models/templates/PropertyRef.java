package com.zenvatra.models.templates;

import java.util.List;
import java.util.stream.Stream;

/**
 * A property path a template binds: internal or external, and bound to the subject or to the
 * values of the path. A path of more than one segment is nested.
 */
public class PropertyRef {
    private final boolean internal;
    private final boolean subjectBased;
    private final List<String> segments;

    public PropertyRef(boolean internal, boolean subjectBased, List<String> segments) {
        this.internal = internal;
        this.subjectBased = subjectBased;
        this.segments = List.copyOf(segments);
    }

    public boolean isInternal() {
        return internal;
    }

    public boolean isNested() {
        return segments.size() > 1;
    }

    public boolean isSubjectBased() {
        return subjectBased;
    }

    public boolean isValueBased() {
        return !subjectBased;
    }

    /**
     * A fresh stream of the path on each call.
     */
    public Stream<String> segments() {
        return segments.stream();
    }
}
