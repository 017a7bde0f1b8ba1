/*
 * Declares the TIME_G5_TERM query function, which takes one local date-time or null and gives back
 * its time of day. getType derives the result type from the argument's type, and compute folds a
 * constant argument into a LocalTime. DateTimeToTimeFunctionExpression is the node type that
 * represents calls of this function.
 */
package com.e1c.g5.treesql.lang.functions.datetime

import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeNature
import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.ast.expressions.IFunctionExpressionDescription
import com.e1c.g5.treesql.domain.QueryParamTerms
import com.e1c.g5.treesql.g5rt.text.TIME_G5_TERM
import com.e1c.g5.treesql.internal.lang.functions.FunctionParameterDeclaration
import com.e1c.g5.treesql.internal.lang.functions.FunctionSignature
import com.e1c.g5.treesql.internal.lang.functions.IComputableFunction
import com.e1c.g5.treesql.internal.lang.functions.IFunctionConstComputationDependencies
import com.e1c.g5.treesql.internal.lang.functions.IFunctionTypeComputationDependencies
import com.e1c.g5.treesql.internal.lang.functions.TreeSqlFunction
import org.threeten.bp.LocalDateTime
import org.threeten.bp.LocalTime

internal object DateTimeToTimeFunction : TreeSqlFunction(
    name = TIME_G5_TERM,
    signature = FunctionSignature(
        listOf(
            FunctionParameterDeclaration(
                QueryParamTerms.DATETIME_VALUE,
                listOf(
                    PrimitiveTypeNature.LocalDateTime,
                    PrimitiveTypeNature.Null
                )
            )
        )
    )
), IComputableFunction {
    override val isExtension: Boolean
        get() = true

    override val nodeDescription: IFunctionExpressionDescription
        get() = DateTimeToTimeFunctionExpression.Description

    /**
     * The result is a localTime whose nullability copies the argument's, so a non-nullable
     * date-time argument gives a non-nullable time.
     */
    override fun getType(
        dependencies: IFunctionTypeComputationDependencies,
        node: FunctionExpression
    ): TypeMirrorDomain = TypeMirrorDomain.create(
        dependencies.typeMap,
        isNullable = dependencies.typeCalculator.getExpressionType(
            dependencies.typeSystemContext,
            node.parameters.first()
        ).isNullable,
        dependencies.typeMap.localTime
    )

    override fun compute(
        dependencies: IFunctionConstComputationDependencies,
        node: FunctionExpression,
        arguments: List<*>
    ): LocalTime? {
        // Only the first argument is read; any further elements of arguments are ignored.
        return compute(arguments[0])
    }

    /**
     * Null passes the check and maps to null, while a non-null value that is not a LocalDateTime
     * fails require with IllegalArgumentException. For example, 10:15:30 on any day yields
     * LocalTime 10:15:30, and the date is dropped.
     */
    fun compute(arg: Any?): LocalTime? {
        require(arg is LocalDateTime?)
        return arg?.toLocalTime()
    }
}
