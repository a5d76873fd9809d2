package com.zenvatra.models.mutation;

import com.zenvatra.models.PropertyShape;
import com.zenvatra.models.query.ExpressionValue;

/**
 * What a change applies to: for a top-level update, the where condition and the entity id taken
 * out of it; for a nested change, also the parent change and the parent property that holds it.
 */
public class ChangePreconditions {
    private final Change parentChange;
    private final PropertyShape incomingRelation;
    private final ExpressionValue<Object> precondition;
    private final String actualChangeId;

    /**
     * @param parentChange     the change of the parent object, null at the top level
     * @param incomingRelation the parent property that holds the changed object, null at the top level
     * @param precondition     the condition selecting the changed objects, may be null
     * @param actualChangeId   the id of the single changed entity, when known
     */
    public ChangePreconditions(Change parentChange, PropertyShape incomingRelation,
            ExpressionValue<Object> precondition, String actualChangeId) {
        this.parentChange = parentChange;
        this.incomingRelation = incomingRelation;
        this.precondition = precondition;
        this.actualChangeId = actualChangeId;
    }

    public Change getParentChange() {
        return parentChange;
    }

    public PropertyShape getIncomingRelation() {
        return incomingRelation;
    }

    public ExpressionValue<Object> getPrecondition() {
        return precondition;
    }

    public String getActualChangeId() {
        return actualChangeId;
    }

    /**
     * True when nothing selects existing objects, so the change creates a new one.
     */
    public boolean isSubCreate() {
        return precondition == null && actualChangeId == null;
    }
}
