/*
 * AST node for an Assert call. Its parameters list holds the condition, the message and an
 * optional JSON flag, and typed properties expose each one. The message and flag are stored as
 * constant expressions, so setters wrap the values and getters cast them back. The companion
 * creates blank instances that are filled later, while the public constructor initialises all
 * three parameters.
 */
package com.e1c.g5.treesql.lang.functions

import com.e1c.g5.treesql.ast.ExpressionNature
import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.ast.expressions.FunctionExpressionDescriptionBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.internal.lang.functions.SpecificFunctionExpressionBase

class AssertFunctionExpression private constructor(): SpecificFunctionExpressionBase(Description) {

  constructor(value: IExpression, msg: IExpression, msgIsJson: Boolean): this() {
    init(definition.name, mutableListOf(value, msg, ConstantExpression.Description.bool(msgIsJson)))
  }

  override val definition get() = AssertFunction

  val hasSideEffectSelf: Boolean = true

  var condition: IExpression
    get() = parameters[0]
    set(value) {
      parameters[0] = value
    }

  var msg : String
    get() = (parameters[1] as ConstantExpression).value as String
    set(value) {
      parameters[1] = ConstantExpression.Description.stringConst(value)
    }

  var msgIsJson : Boolean
    get() = if(parameters.size < 3) false else (parameters[2] as ConstantExpression).value as Boolean
    set(value) {
      val param = ConstantExpression.Description.bool(value)
      // Index 2 does not exist yet on a two-parameter call, so the flag is appended there, keeping
      // the parameter order.
      if(parameters.size == 2) parameters.add(param) else parameters[2] = param
    }

  companion object Description:FunctionExpressionDescriptionBase(ExpressionNature.PREDICATE) {
    override fun createBlank(): FunctionExpression = AssertFunctionExpression()
  }
}
