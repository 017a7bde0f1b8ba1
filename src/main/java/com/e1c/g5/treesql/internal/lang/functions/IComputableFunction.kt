package com.e1c.g5.treesql.internal.lang.functions

import com.e1c.g5.treesql.ast.expressions.FunctionExpression

// Интерфейс, позволяющий выполнить "свертку константы" для функции
interface IComputableFunction {
    /**
     * Arguments are already-evaluated constant values in parameter order; null may appear.
     */
    fun compute(
        dependencies: IFunctionConstComputationDependencies,
        node: FunctionExpression,
        arguments: List<Any?>
    ): Any?
}
