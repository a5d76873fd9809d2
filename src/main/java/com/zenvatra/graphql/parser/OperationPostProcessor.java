package com.zenvatra.graphql.parser;

import com.zenvatra.models.Operation;
import com.zenvatra.rbac.SecurityContext;

/**
 * Rewrites a finished operation after its traversal. Processors run in the order of their
 * {@link com.zenvatra.models.extensions.Order} value.
 */
public interface OperationPostProcessor {

    void postProcess(Operation operation, SecurityContext securityContext);
}
