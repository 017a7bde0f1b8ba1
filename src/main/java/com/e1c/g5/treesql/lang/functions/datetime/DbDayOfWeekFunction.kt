/*
 * Declares the DayOfWeekNumber query function, which takes one date argument typed LocalDate,
 * LocalDateTime or Null. nodeDescription links it to DbDayOfWeekFunctionExpression. getType
 * derives the result type from the argument's nullability. For constant folding, compute hands the
 * first argument value to DayOfWeekFunction.compute.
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

/**
 * Функция получения номера дня недели из даты.
 */
object DbDayOfWeekFunction : TreeSqlFunction(
    name = "DayOfWeekNumber",
    signature = FunctionSignature(
        listOf(
            FunctionParameterDeclaration(
                QueryParamTerms.DATE_VALUE,
                listOf(PrimitiveTypeNature.LocalDate, PrimitiveTypeNature.LocalDateTime, PrimitiveTypeNature.Null)
            )
        )
    )
), IComputableFunction {

    /**
     * Ties this definition to the node class, whose definition property points back to this
     * object.
     */
    override val nodeDescription: IFunctionExpressionDescription get() = DbDayOfWeekFunctionExpression.Description

    /**
     * The result is a decimal with the same fixed descriptor whatever the argument. Only
     * nullability is taken from the argument, so a nullable date gives a nullable number.
     */
    override fun getType(dependencies: IFunctionTypeComputationDependencies, node: FunctionExpression): TypeMirrorDomain {
        // first() relies on the single declared parameter, and a node with no parameters would
        // throw NoSuchElementException.
        val argType = dependencies.typeCalculator.getExpressionType(dependencies.typeSystemContext, node.parameters.first())

        return TypeMirrorDomain.create(
            dependencies.typeMap,
            argType.isNullable,
            dependencies.typeMap.decimal,
            DecimalTypeDescriptor.create(1, 0)
        )
    }

    /**
     * Only arguments[0] is read. Null handling is left to DayOfWeekFunction.compute, whose result
     * may be null.
     */
    override fun compute(
        dependencies: IFunctionConstComputationDependencies,
        node: FunctionExpression,
        arguments: List<Any?>
    ): BigDecimal? = DayOfWeekFunction.compute(arguments[0])

}
