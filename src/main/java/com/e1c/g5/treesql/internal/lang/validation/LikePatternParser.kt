package com.e1c.g5.treesql.internal.lang.validation

import com.e1c.g5.datalayer.misc.TextPosition
import com.e1c.g5.datalayer.misc.TreeSqlValidationException
import com.e1c.g5.treesql.ast.expressions.check.LikePatternFragment
import com.e1c.g5.treesql.domain.QueryTerms
import com.e1c.g5.treesql.internal.lang.messages
import com.e1c.g5rt.utils.common.LangAlias

/**
 * Parses the pattern of LIKE into fragments: `%` is any number of characters, `_` is one
 * character, `[chars]` and `[^chars]` are one character of (or not of) the listed ones, and every
 * other character stands for itself. The escape character makes the character after it literal,
 * inside brackets as well. Ranges such as `[a-z]` are not supported: a `-` inside brackets must be
 * escaped or come first.
 */
internal object LikePatternParser {
    private const val ANY_CHARS = '%'
    private const val ONE_CHAR = '_'
    private const val OPEN_BRACKET = '['
    private const val CLOSE_BRACKET = ']'
    private const val EXCLUDING = '^'
    private const val RANGE = '-'

    /**
     * Adjacent literal characters are merged into one [LikePatternFragment.Literal]. An empty
     * [escape] means there is no escape character. Errors are validation exceptions at [position].
     */
    fun parse(langAlias: LangAlias, position: TextPosition?, pattern: String, escape: String): List<LikePatternFragment> {
        // Both terms are looked up before parsing so every error message can name the keyword in
        // the query's language.
        val likeTerm = QueryTerms.LIKE.inLang(langAlias)
        val escapeTerm = QueryTerms.ESCAPE.inLang(langAlias)
        fun fail(message: String): Nothing = throw TreeSqlValidationException(position, message)

        // An empty pattern is rejected here; every other pattern yields at least one fragment,
        // since each character adds to a literal or a fragment.
        if (pattern.isEmpty()) {
            fail(messages.like_pattern_can_not_be_empty(likeTerm))
        }

        // Only the first character of the escape string counts. An empty string gives null, which
        // no character equals, so nothing is escaped.
        val escapeChar = escape.firstOrNull()
        val fragments = ArrayList<LikePatternFragment>()
        val literal = StringBuilder()

        fun flushLiteral() {
            if (literal.isNotEmpty()) {
                fragments += LikePatternFragment.Literal(literal.toString())
                literal.setLength(0)
            }
        }

        var i = 0
        while (i < pattern.length) {
            val c = pattern[i]
            when {
                // The escape test comes before the special characters, so an escaped `%`, `_` or
                // `[` is literal. With escape `\`, the pattern `a\%b` gives the single literal
                // `a%b`.
                c == escapeChar -> {
                    if (i + 1 >= pattern.length) {
                        fail(messages.at_least_one_character_required_after_escape_character(escapeTerm))
                    }
                    // The escaped character joins the current literal without a flush, so `ab\_c`
                    // stays one literal.
                    literal.append(pattern[i + 1])
                    i += 2
                }
                c == ANY_CHARS -> {
                    flushLiteral()
                    // Several % in a row match the same as one
                    if (fragments.lastOrNull() != LikePatternFragment.AnyChars) {
                        fragments += LikePatternFragment.AnyChars
                    }
                    i++
                }
                c == ONE_CHAR -> {
                    flushLiteral()
                    fragments += LikePatternFragment.OneChar
                    i++
                }
                c == OPEN_BRACKET -> {
                    flushLiteral()
                    // The opening bracket ends the literal; the enumeration is added by
                    // parseEnumeration, and parsing resumes after its `]`.
                    i = parseEnumeration(pattern, i + 1, escapeChar, fragments, ::fail, likeTerm, escapeTerm)
                }
                else -> {
                    literal.append(c)
                    i++
                }
            }
        }
        // A literal at the end of the pattern has no following special character to flush it.
        flushLiteral()

        return fragments
    }

    /**
     * Parses the bracket content that starts at [start], just after `[`, adds the enumeration to
     * [fragments] and returns the index after the closing `]`.
     */
    private fun parseEnumeration(
        pattern: String,
        start: Int,
        escapeChar: Char?,
        fragments: MutableList<LikePatternFragment>,
        fail: (String) -> Nothing,
        likeTerm: String,
        escapeTerm: String
    ): Int {
        var i = start
        // `^` means exclusion only right after `[`; elsewhere in the brackets it is a listed
        // character. `[^ab]` gives Enumeration("ab", true).
        val excluding = i < pattern.length && pattern[i] == EXCLUDING
        if (excluding) {
            i++
        }

        val chars = StringBuilder()
        while (true) {
            // Reaching the end of the pattern before `]` is an error, including the end right
            // after `[` or `[^`.
            if (i >= pattern.length) {
                fail(messages.not_closed_bracket_in_like_pattern(likeTerm))
            }
            val c = pattern[i]
            when {
                c == escapeChar -> {
                    if (i + 1 >= pattern.length) {
                        fail(messages.at_least_one_character_required_after_escape_character(escapeTerm))
                    }
                    // An escaped `]` or `-` becomes a listed character, and an escaped `-` never
                    // counts as a range.
                    chars.append(pattern[i + 1])
                    i += 2
                }
                c == CLOSE_BRACKET -> {
                    // `[]` and `[^]` are rejected, so an enumeration always lists at least one
                    // character.
                    if (chars.isEmpty()) {
                        fail(messages.empty_bracket_in_like_pattern_not_allowed(likeTerm))
                    }
                    fragments += LikePatternFragment.Enumeration(chars.toString(), excluding)
                    return i + 1
                }
                // An unescaped hyphen is accepted only as the first character, where it cannot
                // form a range.
                c == RANGE && chars.isNotEmpty() -> fail(messages.ranges_not_supported_in_like_pattern(likeTerm))
                else -> {
                    chars.append(c)
                    i++
                }
            }
        }
    }
}
