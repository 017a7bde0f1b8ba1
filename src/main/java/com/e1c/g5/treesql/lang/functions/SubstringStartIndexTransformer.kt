/*
 * Adds one to a BigDecimal value (0 becomes 1), rejects any other input through require, and
 * compares only by identity of the single object.
 */
package com.e1c.g5.treesql.lang.functions

import com.e1c.g5.treesql.SingleValueTransformer
import java.math.BigDecimal

object SubstringStartIndexTransformer : SingleValueTransformer() {
    override fun transform(value: Any?): Any? {
        require(value is BigDecimal)

        return value.add(BigDecimal.ONE)
    }

    override fun equals(other: Any?): Boolean = this === other

    override fun hashCode(): Int = System.identityHashCode(this)
}
