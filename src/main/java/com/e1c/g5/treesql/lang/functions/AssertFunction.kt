/*
 * Defines the Assert query function with two signatures: a condition with an optional message and
 * JSON flag, or a value with an optional message. Type computation always reports boolean.
 * Constant computation returns true when the condition holds; otherwise it throws an execution
 * exception built by AssertionHandler. The node description ties calls of this function to
 * AssertFunctionExpression.
 */
package com.e1c.g5.treesql.lang.functions

import com._1c.dmf.sql.AssertHelper
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeNature
import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.ast.expressions.IFunctionExpressionDescription
import com.e1c.g5.treesql.domain.QueryParamTerms
import com.e1c.g5.treesql.internal.lang.functions.FunctionParameterDeclaration
import com.e1c.g5.treesql.internal.lang.functions.FunctionSignature
import com.e1c.g5.treesql.internal.lang.functions.IComputableFunction
import com.e1c.g5.treesql.internal.lang.functions.IFunctionConstComputationDependencies
import com.e1c.g5.treesql.internal.lang.functions.IFunctionTypeComputationDependencies
import com.e1c.g5.treesql.internal.lang.functions.TreeSqlFunction
import com.e1c.g5.treesql.lang.execution.AssertionHandler
import com.fasterxml.jackson.databind.ObjectMapper

val OBJECT_MAPPER = ObjectMapper()

object AssertFunction : TreeSqlFunction(
    "Assert", listOf(FunctionSignature(listOf(
    FunctionParameterDeclaration(QueryParamTerms.CONDITION, listOf(PrimitiveTypeNature.Boolean, PrimitiveTypeNature.Null)),
    FunctionParameterDeclaration(QueryParamTerms.MESSAGE, listOf(PrimitiveTypeNature.String), true),
    FunctionParameterDeclaration(QueryParamTerms.MESSAGE_IS_JSON, listOf(PrimitiveTypeNature.Boolean), true)
)),
    FunctionSignature(listOf(
        FunctionParameterDeclaration(QueryParamTerms.VALUE, listOf(PrimitiveTypeNature.Boolean, PrimitiveTypeNature.Null)),
        FunctionParameterDeclaration(QueryParamTerms.MESSAGE, listOf(PrimitiveTypeNature.String), true)
    ))
)
), IComputableFunction
{
  override val nodeDescription: IFunctionExpressionDescription
      get() = AssertFunctionExpression.Description

  override fun getType(
      dependencies: IFunctionTypeComputationDependencies,
      node: FunctionExpression
  ): TypeMirrorDomain {
    return TypeMirrorDomain.create(dependencies.typeMap, dependencies.typeMap.boolean)
  }

  override fun compute(
      dependencies: IFunctionConstComputationDependencies,
      node: FunctionExpression,
      arguments: List<Any?>
  ): Any? {

    // The safe cast turns a null condition into null, and the check below treats null as a
    // failure, the same as false.
    val condition = arguments[0] as? Boolean
    val msg = arguments[1] as String
    // With only two arguments, as the second signature allows, the message is treated as plain
    // text rather than JSON.
    val msgIsJson = if (arguments.size == 2) false else arguments[2] as Boolean

    if (condition == true) return true

    // When AssertHelper returns null for the message, the raw message text is used unchanged.
    val message = AssertHelper.parseAssertMessage(msg) ?: msg
    val exception = AssertionHandler.makeExecutionException(message, msgIsJson, null)
    // Resets the stack trace to the current point, so the trace starts in this compute call rather
    // than inside the helper that built the exception.
    exception.fillInStackTrace()
    throw exception
  }
}
