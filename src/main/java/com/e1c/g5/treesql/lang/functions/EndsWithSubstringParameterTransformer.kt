package com.e1c.g5.treesql.lang.functions

import com.e1c.g5.treesql.SingleValueTransformer
import com.e1c.g5.treesql.ast.expressions.check.LikePatternFragment

/**
 * Transformer for the ends-with substring. Equality is by class only, so every instance is
 * interchangeable.
 */
object EndsWithSubstringParameterTransformer: SingleValueTransformer() {
	// Turns the substring into a LIKE pattern: any chars followed by the literal
	override fun transform(value: Any?): List<LikePatternFragment> {
	   // Any value that is not a string, including null, fails with IllegalArgumentException.
	   require(value is String)
	   // For example, "ab" becomes %ab. There is no trailing wildcard, so the match is anchored to
	   // the end.
	   return mutableListOf(LikePatternFragment.AnyChars, LikePatternFragment.Literal(value))
	}

    override fun equals(other: Any?): Boolean = javaClass == other?.javaClass
    override fun hashCode(): Int = javaClass.hashCode()
}
