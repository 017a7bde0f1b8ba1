// Stand-in for the platform's data layer: only the members this library calls.
package com.e1c.g5.datalayer.types

import com.e1c.g5rt.types.IG5Type
import com.e1c.g5rt.types.base.BytesG5Type
import com.e1c.g5rt.types.base.NullG5Type
import com.e1c.g5rt.types.base.StringG5Type

/** The length limit of string values; 0 means no limit. */
data class StringQualifier(val length: Int)

/** The length limit of binary values, in bytes; 0 means no limit. */
data class BytesQualifier(val length: Int)

/**
 * The types whose values a field may hold, with the limits of its string and binary values.
 */
data class TypeDomain(
    val types: Set<IG5Type>,
    private val stringLength: Int = 0,
    private val bytesLength: Int = 0,
) {
    init {
        require(stringLength >= 0 && bytesLength >= 0)
    }

    fun stringQualifier(): StringQualifier = StringQualifier(stringLength)

    fun bytesQualifier(): BytesQualifier = BytesQualifier(bytesLength)

    /** Whether the domain holds strings and limits their length. */
    fun hasStringLimit(): Boolean = stringLength > 0 && StringG5Type in types

    /** Whether the domain holds binary values and limits their size. */
    fun hasBytesLimit(): Boolean = bytesLength > 0 && BytesG5Type in types

    companion object {
        /** The domain that holds NULL only. */
        fun nullType(): TypeDomain = TypeDomain(setOf(NullG5Type))
    }
}
