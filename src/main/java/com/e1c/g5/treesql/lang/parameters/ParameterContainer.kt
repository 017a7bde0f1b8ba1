/*
 * Maps parameter names to parameters in insertion order; setting a name again replaces its
 * parameter, and a missing name reads as null.
 */
package com.e1c.g5.treesql.lang.parameters

import com.e1c.g5.datalayer.misc.ShortName

/**
 * The parameters of a query, by name.
 */
class ParameterContainer {
    private val parameters = LinkedHashMap<ShortName, TreeSqlParameter>()

    operator fun get(name: ShortName): TreeSqlParameter? = parameters[name]

    operator fun set(name: ShortName, parameter: TreeSqlParameter) {
        parameters[name] = parameter
    }
}
