package com.zenvatra.models.query;

import com.zenvatra.models.Operation;
import com.zenvatra.rbac.SecurityContext;
import com.zenvatra.soaas.common.connection.EndpointBuilder;

import java.util.List;

/**
 * Turns a request into the operations it asks for, one per top-level field.
 */
public interface QueryParser {

    /**
     * @param queryInput    the request text or an already parsed document
     * @param operationName the operation to run when the request defines several, may be null
     * @param variables     the request variables
     */
    List<Operation> parse(Object queryInput, String operationName, Variables variables,
            EndpointBuilder endpointBuilder, SecurityContext securityContext);
}
