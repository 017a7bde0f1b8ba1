/*
 * Adds GuardedValue, which takes a condition, a message, a JSON flag for that message, and a
 * value. Its result type is the value's type. At constant evaluation it returns the value only
 * when the condition is true; otherwise it raises an execution exception through AssertionHandler.
 * The four parameters are read by fixed position, matching the signature order.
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

/**
 * @description Возвращает значение, если условие истинно, иначе выбрасывает исключение выполнения с указанным сообщением.
 */
object GuardedValueFunction : TreeSqlFunction("GuardedValue", FunctionSignature(listOf(
    FunctionParameterDeclaration(QueryParamTerms.CONDITION, listOf(PrimitiveTypeNature.Boolean, PrimitiveTypeNature.Null)),
    FunctionParameterDeclaration(QueryParamTerms.MESSAGE, listOf(PrimitiveTypeNature.String), true),
    FunctionParameterDeclaration(QueryParamTerms.MESSAGE_IS_JSON, listOf(PrimitiveTypeNature.Boolean), true),
    FunctionParameterDeclaration(QueryParamTerms.VALUE, null)
))), IComputableFunction {

    override val nodeDescription: IFunctionExpressionDescription get() = GuardedValueFunctionExpression.Description

    override fun getType(
        dependencies: IFunctionTypeComputationDependencies,
        node: FunctionExpression
    ): TypeMirrorDomain {
        // Index 3 is the VALUE parameter in the signature order. The condition and message do not
        // affect the result type.
        return dependencies.typeCalculator.getExpressionType(dependencies.typeSystemContext, node.parameters[3])
    }

    override fun compute(
        dependencies: IFunctionConstComputationDependencies,
        node: FunctionExpression,
        arguments: List<Any?>
    ): Any? {
        // The safe cast turns a null condition into null, which then fails the true check and
        // throws, exactly as false does.
        val condition = arguments[0] as? Boolean
        val msg = arguments[1] as String
        val msgIsJson = arguments[2] as Boolean
        val value = arguments[3]

        if (condition == true) {
            return value
        }

        // The message is first passed through AssertHelper.parseAssertMessage, and the raw string
        // is used when that returns null. fillInStackTrace re-records the stack at this throw
        // site.
        throw AssertionHandler.makeExecutionException(
            AssertHelper.parseAssertMessage(msg) ?: msg,
            msgIsJson,
            null
        ).apply { fillInStackTrace() }
    }
}
