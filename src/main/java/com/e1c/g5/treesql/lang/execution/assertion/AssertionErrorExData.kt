package com.e1c.g5.treesql.lang.execution.assertion

/**
 * The structured message of an assertion, carried as JSON text through the query and read back
 * when the assertion fails (hence the no-argument constructor and setters).
 */
data class AssertionErrorExData(
    var message: String? = null,
    var position: PositionData? = null,
    var type: AssertionType = AssertionType.ASSERTION,
)
