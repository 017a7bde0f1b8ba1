/*
 * Turns a namespace-free parameter name into an unqualified view name prefixed with an ampersand;
 * a namespaced name fails the require.
 */
package com.e1c.g5.treesql.customsource

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.ShortName

fun getValueBasedViewName(parameterName: ShortName): LongName {
    require(parameterName.namespace.isEmpty())
    return LongName.unqualified("&${parameterName.namePlain}")
}
