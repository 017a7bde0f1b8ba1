/*
 * Maps a pair of BigDecimal positions to their difference, second minus first. An undefined second
 * value maps to a fixed constant instead. Equality is identity-based.
 */
package com.e1c.g5.treesql.lang.functions

import com.e1c.g5.datalayer.typemirrors.basevalues.BaseUndefinedValue
import com.e1c.g5.treesql.ValuePairTransformer
import java.math.BigDecimal

public object SubstringEndIndexTransformer : ValuePairTransformer() {

    override fun transform(first: Any?, second: Any?): Any? {
        // Any first value that is not a BigDecimal, including null, throws
        // IllegalArgumentException.
        require(first is BigDecimal)

        // For example, first 3 and second 10 give 7. A BaseUndefinedValue second gives 1 shl 30,
        // which is 1073741824, whatever the first value is.
        return when (second) {
            is BigDecimal -> second.subtract(first)
            is BaseUndefinedValue -> BigDecimal.valueOf(1L shl 30)
            null -> throw IllegalArgumentException("Unexpected endIndex type null")
            else -> throw IllegalArgumentException("Unexpected endIndex type ${second::class}")
        }
    }

    override fun equals(other: Any?): Boolean {
        return this === other
    }

    override fun hashCode(): Int {
        return System.identityHashCode(this)
    }
}
