// Stand-in for the platform's data layer: only the members this library calls.
package com.e1c.g5.datalayer.typemirrors

import java.math.BigDecimal

/**
 * The size of string and binary values: either unlimited or at most [Limited.value] units.
 */
sealed class Length {
    /**
     * True when every value of this length also fits in this one.
     */
    abstract fun includes(other: Length): Boolean

    internal fun merge(other: Length): Length = when {
        this !is Limited || other !is Limited -> Unlimited
        value == other.value -> Limited.create(value, isExact && other.isExact)
        else -> Limited.create(maxOf(value, other.value), false)
    }

    object Unlimited : Length() {
        override fun includes(other: Length): Boolean = true
        override fun toString(): String = "unlimited"
    }

    /**
     * An exact length pads shorter values to [value], as a fixed-length column does.
     */
    @ConsistentCopyVisibility
    data class Limited private constructor(val value: Int, val isExact: Boolean) : Length() {
        override fun includes(other: Length): Boolean = other is Limited && other.value <= value

        override fun toString(): String = if (isExact) "$value, fixed" else "$value"

        companion object {
            fun create(value: Int, isExact: Boolean): Limited {
                require(value >= 0) { "Negative length $value" }
                return Limited(value, isExact)
            }
        }
    }
}

/**
 * The qualifiers of a primitive type of [nature], such as a length or a precision.
 */
sealed class TypeDescriptor {
    abstract val nature: PrimitiveTypeNature

    /**
     * True when every value allowed by [other] is allowed by this descriptor too; descriptors of
     * different natures never include each other.
     */
    abstract fun includes(other: TypeDescriptor): Boolean

    /**
     * The smallest descriptor that includes both this and [other], both of this nature.
     */
    internal abstract fun merge(other: TypeDescriptor): TypeDescriptor

    /**
     * The qualifiers alone, such as "10, 2", for messages that name the type separately.
     */
    abstract fun toShortDebugString(): String

    final override fun toString(): String = "${nature.name}(${toShortDebugString()})"
}

/**
 * A number with [integerPartLength] digits before the point and [fractionalPartLength] after it.
 */
@ConsistentCopyVisibility
data class DecimalTypeDescriptor private constructor(val integerPartLength: Int, val fractionalPartLength: Int) : TypeDescriptor() {
    override val nature: PrimitiveTypeNature get() = PrimitiveTypeNature.Decimal

    /**
     * The total number of digits.
     */
    val length: Int get() = integerPartLength + fractionalPartLength

    /**
     * The largest value, all nines: (3, 2) gives 999.99.
     */
    val maxValue: BigDecimal get() = BigDecimal.ONE.scaleByPowerOfTen(integerPartLength) - BigDecimal.ONE.movePointLeft(fractionalPartLength)

    val minValue: BigDecimal get() = maxValue.negate()

    override fun includes(other: TypeDescriptor): Boolean = other is DecimalTypeDescriptor &&
        integerPartLength >= other.integerPartLength && fractionalPartLength >= other.fractionalPartLength

    override fun merge(other: TypeDescriptor): TypeDescriptor = (other as DecimalTypeDescriptor).let {
        create(maxOf(integerPartLength, it.integerPartLength), maxOf(fractionalPartLength, it.fractionalPartLength))
    }

    override fun toShortDebugString(): String = "$length, $fractionalPartLength"

    companion object {
        /** Holds any Int value. */
        val INT_LIKE = create(10, 0)
        /** Holds any Long value. */
        val LONG_LIKE = create(19, 0)

        fun create(integerPartLength: Int, fractionalPartLength: Int): DecimalTypeDescriptor {
            require(integerPartLength >= 0 && fractionalPartLength >= 0) { "Invalid number length $integerPartLength, $fractionalPartLength" }
            return DecimalTypeDescriptor(integerPartLength, fractionalPartLength)
        }
    }
}

/**
 * A string of at most [length] characters, compared case-sensitively when [caseSensitive]. The
 * flags do not restrict values, so [includes] looks at the length alone.
 */
@ConsistentCopyVisibility
data class StringTypeDescriptor private constructor(val length: Length, val caseSensitive: Boolean, val isRTL: Boolean) : TypeDescriptor() {
    override val nature: PrimitiveTypeNature get() = PrimitiveTypeNature.String

    override fun includes(other: TypeDescriptor): Boolean = other is StringTypeDescriptor && length.includes(other.length)

    override fun merge(other: TypeDescriptor): TypeDescriptor = (other as StringTypeDescriptor).let {
        create(length.merge(it.length), caseSensitive && it.caseSensitive, isRTL && it.isRTL)
    }

    override fun toShortDebugString(): String =
        listOfNotNull("$length", "case sensitive".takeIf { caseSensitive }, "RTL".takeIf { isRTL }).joinToString(", ")

    companion object {
        fun create(length: Length, caseSensitive: Boolean = false, isRTL: Boolean = false) = StringTypeDescriptor(length, caseSensitive, isRTL)
    }
}

/**
 * A byte string of at most [length] bytes.
 */
@ConsistentCopyVisibility
data class BinaryTypeDescriptor private constructor(val length: Length) : TypeDescriptor() {
    override val nature: PrimitiveTypeNature get() = PrimitiveTypeNature.Binary

    override fun includes(other: TypeDescriptor): Boolean = other is BinaryTypeDescriptor && length.includes(other.length)

    override fun merge(other: TypeDescriptor): TypeDescriptor = create(length.merge((other as BinaryTypeDescriptor).length))

    override fun toShortDebugString(): String = "$length"

    companion object {
        fun create(length: Length) = BinaryTypeDescriptor(length)
    }
}
