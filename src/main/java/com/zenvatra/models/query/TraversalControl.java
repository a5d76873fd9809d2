package com.zenvatra.models.query;

/**
 * What a filter optimization tells the optimizer to do after visiting a node.
 */
public enum TraversalControl {
    /** Go on with the traversal (into the children of the node). */
    CONTINUE,
    /** Stop the whole pass of this optimization. */
    QUIT,
    /** Start the pass again on the changed tree. */
    RERUN,
    /** Go on, but do not visit the node again after its children changed. */
    CANCEL
}
