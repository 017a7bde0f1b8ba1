package com.e1c.g5.treesql

import com.e1c.g5.treesql.ast.expressions.IExpression

/**
 * Parameter, generated for input parameter pair, transformed from pair ([first], [second]) by [transformer].
 */
data class ValuePairTransformingDerivativeParameter(
  val first: IExpression,
  val second: IExpression,
  val transformer: ValuePairTransformer
) : DerivativeParameter()
