package com.e1c.g5.treesql.lang.execution.assertion

import com.e1c.g5.datalayer.misc.TextPosition

/**
 * A [TextPosition] in a JSON-friendly form (no-argument constructor and setters).
 */
data class PositionData(var line: Int = 0, var char: Int = 0, var startIndex: Int = 0, var length: Int = 0) {
    /**
     * Copies the four fields of the position one to one.
     */
    constructor(position: TextPosition) : this(position.line, position.char, position.startIndex, position.length)
}
