package com.e1c.g5.treesql.lang.execution

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.ast.expressions.IExpression

/**
 * условие доступа: выражение и псевдоним таблицы
 */
data class ProtectionPredicate(
    val expression: IExpression,
    val tableAlias: ShortName
)
