/*
 * AST node for a byte-size call with one argument. The public constructor fills the parameter list
 * and marks the node as an extension call, matching ByteSizeFunction's extension flag.
 */
package com.e1c.g5.treesql.lang.functions

import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.ast.expressions.FunctionExpressionDescriptionBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.internal.lang.functions.SpecificFunctionExpressionBase

class ByteSizeFunctionExpression private constructor(): SpecificFunctionExpressionBase(Description) {

  constructor(value: IExpression): this() {

    init(definition.name, mutableListOf(value))
    isExtensionCall = true
  }

  override val definition: ByteSizeFunction get() {
    return ByteSizeFunction
  }

  /**
   * Blank instances are created here and filled in later.
   */
  companion object Description: FunctionExpressionDescriptionBase() {
    override fun createBlank(): FunctionExpression {
      return ByteSizeFunctionExpression()
    }
  }
}
