/*
 * Turns a string into LIKE pattern fragments meaning "starts with": "ab" becomes [Literal("ab"),
 * AnyChars]. All instances compare equal, and the hash code comes from the class.
 */
package com.e1c.g5.treesql.lang.functions

import com.e1c.g5.treesql.SingleValueTransformer
import com.e1c.g5.treesql.ast.expressions.check.LikePatternFragment

public object StartsWithSubstringParameterTransformer :
    SingleValueTransformer() {

    override fun transform(value: Any?): MutableList<LikePatternFragment> {
        // Null or any non-String value fails here with IllegalArgumentException.
        require(value is String)
        return mutableListOf<LikePatternFragment>()
            .apply {
                add(LikePatternFragment.Literal(value))
                add(LikePatternFragment.AnyChars)
            }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        return true
    }

    override fun hashCode(): Int {
        return javaClass.hashCode()
    }
}
