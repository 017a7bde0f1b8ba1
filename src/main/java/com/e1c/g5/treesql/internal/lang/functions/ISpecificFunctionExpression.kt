/*
 * Marks an expression bound to a specific function, given by definition.
 */
package com.e1c.g5.treesql.internal.lang.functions

import com.e1c.g5.treesql.ast.expressions.IExpression

interface ISpecificFunctionExpression : IExpression {
    val definition: TreeSqlFunction
}
