package com.e1c.g5.treesql.lang.parameters

import com.e1c.g5.treesql.ParameterType
import com.e1c.g5.treesql.ValueListParameterType

/**
 * A query parameter as the caller gives it: a value, a list of values (for IN lists), or only the
 * type its value will have. Values are base values.
 */
sealed class TreeSqlParameter {
    /** A parameter whose value is known. */
    interface IWithValue<out T> {
        val value: T
    }

    /**
     * A null value is a known value of null, not a missing parameter.
     */
    data class SingleValue(override val value: Any?) : TreeSqlParameter(), IWithValue<Any?>

    /**
     * [value] is the same list as [values].
     */
    data class ListValue(val values: List<Any?>) : TreeSqlParameter(), IWithValue<List<Any?>> {
        override val value: List<Any?>
            get() = values
    }

    /**
     * Whether it is a list follows from the type alone.
     */
    data class TypeOnly(val type: ParameterType) : TreeSqlParameter()

    /** Whether the parameter stands for a list of values, which only an IN list takes. */
    val isList: Boolean
        get() = when (this) {
            is ListValue -> true
            is TypeOnly -> type is ValueListParameterType
            is SingleValue -> false
        }
}
