/*
 * Declares a single tree-SQL function under DATE_G5_TERM that reduces a date-time to its date
 * part. Its signature accepts only LocalDateTime or Null. getType returns a local date that keeps
 * the operand's nullability. compute drops the time of day and returns null for null.
 */
package com.e1c.g5.treesql.lang.functions.datetime

import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeNature
import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.ast.expressions.IFunctionExpressionDescription
import com.e1c.g5.treesql.domain.QueryParamTerms
import com.e1c.g5.treesql.g5rt.text.DATE_G5_TERM
import com.e1c.g5.treesql.internal.lang.functions.FunctionParameterDeclaration
import com.e1c.g5.treesql.internal.lang.functions.FunctionSignature
import com.e1c.g5.treesql.internal.lang.functions.IComputableFunction
import com.e1c.g5.treesql.internal.lang.functions.IFunctionConstComputationDependencies
import com.e1c.g5.treesql.internal.lang.functions.IFunctionTypeComputationDependencies
import com.e1c.g5.treesql.internal.lang.functions.TreeSqlFunction
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalDateTime

object DateTimeToDateFunction :
    TreeSqlFunction(
        DATE_G5_TERM,
        FunctionSignature(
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

    /**
     * Nodes for this function are created through the description of
     * DateTimeToDateFunctionExpression.
     */
    override val nodeDescription: IFunctionExpressionDescription get() = DateTimeToDateFunctionExpression.Description

    override fun getType(
        dependencies: IFunctionTypeComputationDependencies,
        node: FunctionExpression
    ): TypeMirrorDomain {
        // The result is nullable exactly when the operand's computed type is nullable. The base
        // type is always localDate, whatever the operand type is.
        return TypeMirrorDomain.create(
            dependencies.typeMap,
            isNullable = dependencies.typeCalculator
                .getExpressionType(dependencies.typeSystemContext, node.parameters.first())
                .isNullable,
            baseTypeMirror = dependencies.typeMap.localDate
        )
    }

    /**
     * Constant folding ignores dependencies and node and converts only the first argument.
     */
    override fun compute(dependencies: IFunctionConstComputationDependencies, node: FunctionExpression, arguments: List<Any?>): LocalDate? {
        return compute(arguments[0])
    }

    fun compute(arg: Any?): LocalDate? {
        // Any other argument class fails with IllegalArgumentException, so even a LocalDate is
        // rejected rather than returned unchanged.
        require(arg == null || arg is LocalDateTime)
        return (arg as LocalDateTime?)?.toLocalDate()
    }
}
