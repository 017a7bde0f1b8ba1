package com.e1c.g5.treesql

import com.e1c.g5.treesql.ast.expressions.IExpression

/**
 * Parameter, generated for input parameter, transformed from [value] by [transformer].
 */
data class SingleValueTransformingDerivativeParameter(
  val value: IExpression,
  val transformer: SingleValueTransformer,
) : DerivativeParameter()
