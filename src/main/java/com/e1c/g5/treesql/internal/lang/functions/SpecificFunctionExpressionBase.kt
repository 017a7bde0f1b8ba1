package com.e1c.g5.treesql.internal.lang.functions

import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.ast.expressions.IFunctionExpressionDescription

/**
 * Базовый класс для специфической функции.
 */
abstract class SpecificFunctionExpressionBase(
    override val description: IFunctionExpressionDescription
) : FunctionExpression(), ISpecificFunctionExpression
