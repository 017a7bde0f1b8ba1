package com.e1c.g5.treesql.lang.execution.external

/**
 * State of a node in a depth-first walk; a node without a mark is not reached yet.
 */
internal enum class DfsMark {
    /**
     * The node is entered, and its children are still being walked.
     */
    InProgress,
    /**
     * The node and all its children are done.
     */
    Visited,
}
