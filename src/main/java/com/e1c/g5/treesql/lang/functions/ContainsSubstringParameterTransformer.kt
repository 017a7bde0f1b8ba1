package com.e1c.g5.treesql.lang.functions

import com.e1c.g5.treesql.SingleValueTransformer
import com.e1c.g5.treesql.ast.expressions.check.LikePatternFragment

/**
 * Transformer for the contains substring. Every instance compares equal to any other instance of
 * the same class.
 */
object ContainsSubstringParameterTransformer: SingleValueTransformer() {
	// Turns the substring into a LIKE pattern: any chars, the literal, any chars
	override fun transform(value: Any?): List<LikePatternFragment> {
	   // Non-string values, including null, fail here with IllegalArgumentException.
	   require(value is String)
	   // For example, "ab" becomes the pattern %ab%.
	   return mutableListOf(LikePatternFragment.AnyChars, LikePatternFragment.Literal(value), LikePatternFragment.AnyChars)
	}

    override fun equals(other: Any?): Boolean = javaClass == other?.javaClass
    override fun hashCode(): Int = javaClass.hashCode()
}
