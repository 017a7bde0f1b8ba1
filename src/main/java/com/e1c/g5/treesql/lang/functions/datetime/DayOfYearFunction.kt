/*
 * Defines the query function DayOfYear (ДеньГода), which maps one date or date-time argument to
 * its day number within the year, returned as a decimal. getType derives the result type from the
 * operand's static type, and compute folds an evaluated argument into a BigDecimal.
 * DayOfYearFunctionExpression is linked through nodeDescription.
 */
package com.e1c.g5.treesql.lang.functions.datetime

import com.e1c.g5.datalayer.typemirrors.DecimalTypeDescriptor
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
import java.math.BigDecimal
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalDateTime

object DayOfYearFunction :
    TreeSqlFunction(
        name = "DayOfYear",
        nameRu = "ДеньГода",
        signature = FunctionSignature(
            parameters =
            listOf(
                FunctionParameterDeclaration(
                    name = QueryParamTerms.DATE_VALUE,
                    typeNatures = listOf(
                        PrimitiveTypeNature.LocalDate,
                        PrimitiveTypeNature.LocalDateTime,
                        PrimitiveTypeNature.Null
                    )
                )
            )
        )
    ),
    IComputableFunction {
    override val isExtension: Boolean
        get() = true
    override val nodeDescription: IFunctionExpressionDescription
        get() = DayOfYearFunctionExpression.Description

    override fun getType(
        dependencies: IFunctionTypeComputationDependencies,
        node: FunctionExpression
    ): TypeMirrorDomain {
        // Nullability is copied from the operand's type. The decimal descriptor is created with
        // the arguments 3 and 0, while threeten's dayOfYear always stays within 1 to 366.
        return TypeMirrorDomain.create(
            typeMap = dependencies.typeMap,
            isNullable = dependencies.typeCalculator.getExpressionType(
                typeSystemContext = dependencies.typeSystemContext,
                expression = node.parameters.first()
            ).isNullable,
            baseTypeMirror = dependencies.typeMap.decimal,
            typeDescriptor = DecimalTypeDescriptor.create(3, 0)
        )
    }

    override fun compute(
        dependencies: IFunctionConstComputationDependencies,
        node: FunctionExpression,
        arguments: List<Any?>
    ): BigDecimal? {
        // Unlike DayOfWeek, the plain BigDecimal is returned without wrapping, which matches the
        // decimal type that getType reports.
        return compute(arguments[0])
    }

    fun compute(arg: Any?): BigDecimal? {
        arg ?: return null
        // Null yields null, and other argument types throw IllegalArgumentException. For example,
        // 2024-12-31 gives 366 because 2024 is a leap year, 2023-12-31 gives 365, and a
        // LocalDateTime's time part does not affect the result.
        return when (arg) {
            is LocalDate -> BigDecimal(arg.dayOfYear)
            is LocalDateTime -> BigDecimal(arg.dayOfYear)
            else -> throw IllegalArgumentException()
        }
    }
}
