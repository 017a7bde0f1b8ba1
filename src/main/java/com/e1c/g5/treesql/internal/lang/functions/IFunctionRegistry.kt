/*
 * Finds functions by short name, with a flag for extension calls.
 */
package com.e1c.g5.treesql.internal.lang.functions

import com.e1c.g5.datalayer.misc.ShortName

interface IFunctionRegistry {
    fun find(name: ShortName, extension: Boolean): List<TreeSqlFunction>
}
