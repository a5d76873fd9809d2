package com.zenvatra.models;

/**
 * A query operation, and the base of mutations.
 */
public class BaseOperation extends Selection implements Operation {
    private SomlSchema schema;
    private String requestOperationName;

    @Override
    public SomlSchema getSchema() {
        return schema;
    }

    public void setSchema(SomlSchema schema) {
        this.schema = schema;
    }

    /**
     * The name of the operation definition of the request, or null.
     */
    public String getRequestOperationName() {
        return requestOperationName;
    }

    public void setRequestOperationName(String requestOperationName) {
        this.requestOperationName = requestOperationName;
    }
}
