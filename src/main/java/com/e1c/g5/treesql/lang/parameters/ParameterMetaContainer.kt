package com.e1c.g5.treesql.lang.parameters

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.misc.TextPosition
import com.e1c.g5.datalayer.misc.TreeSqlValidationException
import com.e1c.g5.treesql.internal.lang.messages

/**
 * The parameters a statement is compiled with: those of [containers], then those attached later.
 * A name is looked up in attached values first, then in the containers in order.
 */
class ParameterMetaContainer(containers: Array<out ParameterContainer> = emptyArray()) {
    /**
     * The array is copied, so changing it afterwards does not change lookups.
     */
    private val containers = containers.toList()
    private val attached = LinkedHashMap<ShortName, TreeSqlParameter>()

    constructor(container: ParameterContainer) : this(arrayOf(container))

    /**
     * Adds parameters with known [values]; a collection value becomes a list parameter.
     */
    fun attach(values: Map<ShortName, Any?>) {
        for ((name, value) in values) {
            // Attaching a name again replaces the earlier value. A list is kept as is, any other
            // collection is copied in its iteration order, and null becomes a single null value.
            attached[name] = when (value) {
                is List<*> -> TreeSqlParameter.ListValue(value)
                is Collection<*> -> TreeSqlParameter.ListValue(value.toList())
                else -> TreeSqlParameter.SingleValue(value)
            }
        }
    }

    /**
     * Throws a validation error at [position] when no parameter has the [name].
     */
    fun getParameter(name: ShortName, position: TextPosition? = null): TreeSqlParameter =
        attached[name] ?: containers.firstNotNullOfOrNull { it[name] }
            ?: throw TreeSqlValidationException(position, messages.parameter_value_not_set(name.fullName))
}
