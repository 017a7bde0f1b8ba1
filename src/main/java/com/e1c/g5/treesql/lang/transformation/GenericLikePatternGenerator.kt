/*
 * Builds a LIKE pattern string from a list of LikePatternFragment values. Wildcard fragments go in
 * as their own data, and literal text is escaped character by character. Enumerations become
 * bracketed sets whose escaping rule depends on each character's position. The choice of
 * characters to escape comes from LikePatternEscapingPredicates, and a backslash is put before
 * each one.
 */
package com.e1c.g5.treesql.lang.transformation

import com.e1c.g5.treesql.SingleValueTransformer
import com.e1c.g5.treesql.ast.expressions.check.LikePatternFragment

/**
 * Cross-dialect pattern generator.
 */
object GenericLikePatternGenerator : SingleValueTransformer() {

    override fun transform(value: Any?): String {
        // Input that is not a list fails with IllegalArgumentException, and an empty list yields
        // an empty pattern.
        require(value is List<*>)

        if (value.isEmpty()) {
            return ""
        }

        // Only the first element's type is checked before the whole list is cast.
        require(value[0] is LikePatternFragment)

        @Suppress("UNCHECKED_CAST")
        val patternFragments = value as List<LikePatternFragment>

        val patternBuilder = StringBuilder()
        for (fragment in patternFragments) {
            // A fragment that matches no branch adds nothing to the pattern.
            when {
                // % or _
                fragment == LikePatternFragment.OneChar || fragment == LikePatternFragment.AnyChars -> patternBuilder.append(
                    fragment.data
                )

                fragment is LikePatternFragment.Literal ->
                    appendLikePatternLiteral(patternBuilder, fragment.data)

                fragment is LikePatternFragment.Enumeration ->
                    appendEnumeration(patternBuilder, fragment)
            }
        }

        return patternBuilder.toString()
    }

    private fun appendLikePatternLiteral(builder: StringBuilder, literal: String) {
        for (char in literal) {
            appendEscapedChar(builder, char, LikePatternEscapingPredicates.OUTSIDE_BRACKETS)
        }
    }

    private fun appendEscapedChar(
        builder: StringBuilder,
        charString: String,
        charPredicate: (Char) -> Boolean
    ) {
        // Enumeration entries are strings: a single character is escaped, while an empty or longer
        // string is appended unchanged.
        val character = charString.singleOrNull()
        if (character == null) {
            builder.append(charString)
            return
        }
        return appendEscapedChar(builder, character, charPredicate)
    }

    private fun appendEscapedChar(
        builder: StringBuilder,
        c: Char,
        charPredicate: (Char) -> Boolean
    ) {
        // A backslash is escaped in every context, because it is the escape prefix written here.
        if (c == '\\' || charPredicate(c)) {
            builder.append('\\')
        }
        builder.append(c)
    }

    private fun appendEnumeration(builder: StringBuilder, fragment: LikePatternFragment.Enumeration) {
        builder.append('[')
        if (fragment.excluding) {
            builder.append('^')
        }
        // With excluding false and chars "^","-", the first gets FIRST and the second gets
        // AFTER_CHAR, giving "[\^\-]". With excluding true, a first "^" gets NOT_FIRST and stays
        // bare after "[^".
        for (i in fragment.chars.indices) {
            // Inside brackets '^' matters only first and '-' only after a character, an escaped
            // hyphen too, so the predicate depends on position.
            val charPredicate =
                if (!fragment.excluding && i == 0) {
                    LikePatternEscapingPredicates.INSIDE_BRACKETS_FIRST
                } else if (i > 0) {
                    LikePatternEscapingPredicates.INSIDE_BRACKETS_AFTER_CHAR
                } else {
                    LikePatternEscapingPredicates.INSIDE_BRACKETS_NOT_FIRST
                }
            val char = fragment.chars[i]
            appendEscapedChar(builder, char, charPredicate)
        }
        builder.append(']')
    }

    /**
     * Equality is by identity and matches the identity hash below.
     */
    override fun equals(other: Any?): Boolean {
        return this === other
    }

    override fun hashCode(): Int {
        return System.identityHashCode(this)
    }
}
