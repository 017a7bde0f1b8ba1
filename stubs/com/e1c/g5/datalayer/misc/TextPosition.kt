// Stand-in for the platform's data layer: only the members this library calls.
package com.e1c.g5.datalayer.misc

/**
 * A place in a query text: 1-based [line] and [char] (column) of the first character, and the
 * 0-based [startIndex] and [length] of the fragment in the whole text.
 */
data class TextPosition(val line: Int, val char: Int, val startIndex: Int, val length: Int) {
    override fun toString(): String = "($line, $char)"

    companion object {
        /** Stands for an unknown position. */
        @JvmField
        val EMPTY = TextPosition(0, 0, 0, 0)
    }
}
