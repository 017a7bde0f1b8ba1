package com.e1c.g5.treesql.lang.execution

import com.e1c.g5.treesql.internal.lang.functions.IFunctionRegistry
import com.e1c.g5.treesql.internal.lang.functions.TreeSqlFunction
import com.e1c.g5.treesql.lang.execution.createG5FunctionRegistry as createRegistry

/**
 * The entry points of `Facade.kt` in the object form the validators use,
 * `Facade.createG5FunctionRegistry()`. From Java the member is static, as the file's functions were.
 */
object Facade {
    /** The same as the top-level [createG5FunctionRegistry][createRegistry]. */
    @JvmStatic
    fun createG5FunctionRegistry(externalFunctions: List<TreeSqlFunction> = emptyList()): IFunctionRegistry =
        createRegistry(externalFunctions)
}
