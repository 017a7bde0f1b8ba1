/*
 * Turns a pair of strings into a parsed LIKE pattern through LikePatternParser, carrying a
 * language alias and an optional text position.
 */
package com.e1c.g5.treesql.internal.lang.validation

import com.e1c.g5.datalayer.misc.TextPosition
import com.e1c.g5.treesql.ValuePairTransformer
import com.e1c.g5rt.utils.common.LangAlias

internal class LikePatternTransformer(
    private val langAlias: LangAlias,
    private val position: TextPosition?
) : ValuePairTransformer() {

    override fun transform(first: Any?, second: Any?): Any? {
        // Both values must be strings; otherwise require throws IllegalArgumentException.
        require(first is String)
        require(second is String)

        return LikePatternParser.parse(langAlias, position, first, second)
    }

    /**
     * Two transformers are equal when their positions are equal and they hold the same language
     * alias instance, so equal transformers hash alike.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as LikePatternTransformer

        if (position != other.position) return false
        if (langAlias !== other.langAlias) return false

        return true
    }

    override fun hashCode(): Int {
        var result = javaClass.hashCode()
        result = 31 * result + (position?.hashCode() ?: 0)
        result = 31 * result + langAlias.hashCode()
        return result
    }
}
