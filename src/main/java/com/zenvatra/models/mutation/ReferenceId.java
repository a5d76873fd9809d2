package com.zenvatra.models.mutation;

import java.util.UUID;

/**
 * Ids for changes: random ids for new objects, and temporary ids that key changes whose entity is
 * only known by a condition.
 */
public final class ReferenceId {
    /**
     * Starts every temporary id, so it is never taken for an entity id.
     */
    public static final String TEMPORARY_PREFIX = "tmp:";

    private ReferenceId() {
    }

    public static String randomId() {
        return UUID.randomUUID().toString();
    }

    public static String temporaryId() {
        return TEMPORARY_PREFIX + UUID.randomUUID();
    }
}
