/*
 * Wraps an expression so that it can be registered as a generated parameter value.
 */
package com.e1c.g5.treesql

import com.e1c.g5.treesql.ast.expressions.IExpression

internal data class ExpressionDerivativeParameter(val expression: IExpression) : DerivativeParameter()
