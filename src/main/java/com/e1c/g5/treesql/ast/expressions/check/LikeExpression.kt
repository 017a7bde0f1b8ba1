package com.e1c.g5.treesql.ast.expressions.check

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.ast.DataProperty
import com.e1c.g5.treesql.ast.ExpressionNature
import com.e1c.g5.treesql.ast.NodeProperty
import com.e1c.g5.treesql.ast.expressions.ExpressionBase
import com.e1c.g5.treesql.ast.expressions.ExpressionDescriptionBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.IExpressionDescription
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * `check [NOT] LIKE pattern [ESCAPE escape]`. [patternFragments] is where the parsed pattern
 * comes from once worked out; the pattern and escape expressions then no longer matter.
 */
class LikeExpression private constructor() : ExpressionBase() {
    /**
     * escape is nullable, and null means there is no ESCAPE clause. patternFragments is not
     * assigned here; it is set later, once the pattern is worked out.
     */
    constructor(check: IExpression, pattern: IExpression, escape: IExpression?, not: Boolean = false) : this() {
        this.check = check
        this.pattern = pattern
        this.escape = escape
        this.not = not
    }

    var check: IExpression by Property.Check
    var pattern: IExpression by Property.Pattern
    var escape: IExpression? by Property.Escape
    var not: Boolean by Property.Not
    /**
     * Once this is set, the class comment says the pattern comes from here, and pattern and escape
     * no longer count.
     */
    var patternFragments: LikePatternSource? by Property.PatternFragments

    override val description: IExpressionDescription
        get() = Description

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R = visitor.visitLikeExpression(this, param)

    object Property {
        // All three string operands use STRING_OPERAND_METADATA from MatchesExpression.kt. It
        // admits only String and Null.
        val Check = NodeProperty<IExpression>("check", STRING_OPERAND_METADATA)
        val Pattern = NodeProperty<IExpression>("pattern", STRING_OPERAND_METADATA)
        val Escape = NodeProperty<IExpression?>("escape", STRING_OPERAND_METADATA)
        val Not = DataProperty<Boolean>("not")
        // This is a data property, unlike the node properties above, even when it holds an
        // ExternalExpression.
        val PatternFragments = DataProperty<LikePatternSource?>("patternFragments")
    }

    companion object Description : ExpressionDescriptionBase(
        ExpressionNature.PREDICATE, Property.Check, Property.Pattern, Property.Escape, Property.Not, Property.PatternFragments
    ) {
        override fun createBlank(): LikeExpression = LikeExpression()
    }
}

/**
 * Where the fragments of a LIKE pattern come from.
 */
sealed class LikePatternSource {
    /** A constant pattern, parsed. */
    data class Inline(val fragments: List<LikePatternFragment>) : LikePatternSource()

    /** A derivative parameter whose value is the fragment list. */
    data class DerivativeParameter(val name: ShortName) : LikePatternSource()

    /** An expression of an external connection whose value is the fragment list. */
    data class ExternalExpression(val expression: IExpression) : LikePatternSource()
}

/**
 * A piece of a parsed LIKE pattern; [data] is its text in the generic pattern syntax.
 */
sealed class LikePatternFragment {
    abstract val data: String

    /** `%`, any number of any characters. */
    data object AnyChars : LikePatternFragment() {
        override val data: String
            get() = "%"
    }

    /** `_`, one character. */
    data object OneChar : LikePatternFragment() {
        override val data: String
            get() = "_"
    }

    /** Characters matched as they are. */
    data class Literal(override val data: String) : LikePatternFragment()

    /** `[chars]` or, [excluding], `[^chars]`: one character of (or not of) [chars]. */
    data class Enumeration(val chars: String, val excluding: Boolean) : LikePatternFragment() {
        /**
         * For example, chars "abc" gives "[^abc]" when excluding is true and "[abc]" when it is
         * false.
         */
        override val data: String
            get() = (if (excluding) "[^" else "[") + chars + "]"
    }
}
