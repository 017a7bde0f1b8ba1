/*
 * Defines the query function DayOfWeek (ДеньНедели), which turns one date or date-time argument
 * into a value of the DayOfWeekG5Type enum. getType infers the result type from the operand's
 * static type, while compute folds an already-evaluated argument into a StructuralValue.
 * DayOfWeekFunctionExpression is linked back to this object through nodeDescription.
 */
package com.e1c.g5.treesql.lang.functions.datetime

import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeNature
import com.e1c.g5.datalayer.typemirrors.StructuralTypeMirror
import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.datalayer.typemirrors.basevalues.StructuralValue
import com.e1c.g5.datalayer.typemirrors.g5.createEnumTypeMirror
import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.ast.expressions.IFunctionExpressionDescription
import com.e1c.g5.treesql.domain.QueryParamTerms
import com.e1c.g5.treesql.internal.lang.functions.FunctionParameterDeclaration
import com.e1c.g5.treesql.internal.lang.functions.FunctionSignature
import com.e1c.g5.treesql.internal.lang.functions.IComputableFunction
import com.e1c.g5.treesql.internal.lang.functions.IFunctionConstComputationDependencies
import com.e1c.g5.treesql.internal.lang.functions.IFunctionTypeComputationDependencies
import com.e1c.g5.treesql.internal.lang.functions.TreeSqlFunction
import com.e1c.g5rt.types.enums.DayOfWeekG5Enum
import com.e1c.g5rt.types.enums.DayOfWeekG5Type
import java.math.BigDecimal
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalDateTime

object DayOfWeekFunction :
    TreeSqlFunction(
        name = "DayOfWeek",
        nameRu = "ДеньНедели",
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
        get() = DayOfWeekFunctionExpression.Description

    override fun getType(
        dependencies: IFunctionTypeComputationDependencies,
        node: FunctionExpression
    ): TypeMirrorDomain {
        // The result is nullable exactly when the operand's type is nullable, so a nullable date
        // column yields a nullable enum value.
        val operandType = dependencies.typeCalculator.getExpressionType(
            typeSystemContext = dependencies.typeSystemContext,
            expression = node.parameters.first()
        )
        return TypeMirrorDomain.create(
            typeMap = dependencies.typeMap,
            isNullable = operandType.isNullable,
            baseTypeMirror = dependencies.typeMap.createEnumTypeMirror(
                typeSystemId = dependencies.typeMirrorRegistry.typeSystemId,
                enum = DayOfWeekG5Type
            )
        )
    }

    override fun compute(
        dependencies: IFunctionConstComputationDependencies,
        node: FunctionExpression,
        arguments: List<Any?>
    ): StructuralValue? {
        // A null argument short-circuits to null through ?.let. Otherwise the number from
        // compute(arg) becomes the single field of a structural value typed as DayOfWeekG5Type.
        // The cast assumes the registry returns a StructuralTypeMirror for that enum.
        return compute(arguments[0])?.let {
            StructuralValue(
                typeMap = dependencies.typeMap,
                typeMirror = dependencies.typeMirrorRegistry.getTypeMirror(DayOfWeekG5Type) as StructuralTypeMirror,
                values = listOf(it)
            )
        }
    }

    fun compute(arg: Any?): BigDecimal? {
        // Null in gives null out; any type other than the two date classes throws
        // IllegalArgumentException with no message.
        arg ?: return null
        // Both branches yield a threeten DayOfWeek, which fromJavaDayOfWeek maps onto the enum, so
        // the returned number depends on the declaration order of DayOfWeekG5Enum.
        val dayOfWeek = when (arg) {
            is LocalDate -> arg.dayOfWeek
            is LocalDateTime -> arg.dayOfWeek
            else -> throw IllegalArgumentException()
        }

        // 1-based position of the day in DayOfWeekG5Enum
        return BigDecimal(DayOfWeekG5Enum.fromJavaDayOfWeek(dayOfWeek).ordinal + 1)
    }
}
