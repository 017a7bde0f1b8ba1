package com.e1c.g5.treesql.lang.transformation

/**
 * Sets of characters that need a backslash, chosen by where the character lands in the pattern.
 */
internal object LikePatternEscapingPredicates {
    /** Escaping required for: %, _, [ */
    val OUTSIDE_BRACKETS: (Char) -> Boolean = {
        it == '_' || it == '%' || it == '['
    }

    /** Escaping required for: ^, ] */
    val INSIDE_BRACKETS_FIRST: (Char) -> Boolean = {
        it == '^' || it == ']'
    }

    /** Escaping required for: ] */
    val INSIDE_BRACKETS_NOT_FIRST: (Char) -> Boolean = {
        it == ']'
    }

    /** Escaping required for: -, ] */
    val INSIDE_BRACKETS_AFTER_CHAR: (Char) -> Boolean = {
        it == '-' || it == ']'
    }
}
