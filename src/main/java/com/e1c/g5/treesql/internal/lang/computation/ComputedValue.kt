/*
 * Holds a possibly null computed value. The cast method reinterprets it as another type without
 * checking, keeping null as null, and nullResult builds an empty value.
 */
package com.e1c.g5.treesql.internal.lang.computation

data class ComputedValue<TMain>(
    val value: TMain?
) {
    @Suppress("UNCHECKED_CAST")
    inline fun <reified TTarget : Any> cast(): ComputedValue<TTarget> {
        return value
            ?.let { ComputedValue(value as TTarget) }
            ?: ComputedValue(null)
    }

    val isNull: Boolean
        get() = value == null
}

internal fun <TMain : Any> nullResult(): ComputedValue<TMain> = ComputedValue(null)
