@file:JvmName("ValueTypeFunctionKt")

package com.e1c.g5.treesql.lang.functions

import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression

// Значение второго параметра; false, если он не задан булевой константой
internal fun FunctionExpression.nullTypeIsNull(): Boolean =
    if (parameters.size == 1) false else ((parameters[1] as? ConstantExpression)?.value as? Boolean) ?: false
