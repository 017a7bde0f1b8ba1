/*
 * Defines one query function per DurationPart that adds a decimal amount of that part's unit to a
 * Duration, taking its English and Russian names from the part. The companion of
 * DurationAddFunctionExpression builds one instance for each part, and nodeDescription looks up
 * the matching description by part. getType gives a Duration result that is nullable when either
 * argument is nullable. compute folds constant arguments with threeten's Duration.plus.
 */
package com.e1c.g5.treesql.lang.functions.datetime

import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeNature
import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.ast.expressions.value.DurationPart
import com.e1c.g5.treesql.domain.QueryParamTerms
import com.e1c.g5.treesql.internal.lang.functions.FunctionParameterDeclaration
import com.e1c.g5.treesql.internal.lang.functions.FunctionSignature
import com.e1c.g5.treesql.internal.lang.functions.IComputableFunction
import com.e1c.g5.treesql.internal.lang.functions.IFunctionConstComputationDependencies
import com.e1c.g5.treesql.internal.lang.functions.IFunctionTypeComputationDependencies
import com.e1c.g5.treesql.internal.lang.functions.TreeSqlFunction
import java.math.BigDecimal
import org.threeten.bp.Duration

/**
 * Функция, добавляющая значение в дату типа [PrimitiveTypeNature.Duration].
 *
 * @property [part] Часть даты, к которой добавляется значение.
 */
class DurationAddFunction internal constructor(
    val part: DurationPart
) : TreeSqlFunction(
    name = part.enAddFunctionName,
    nameRu = part.ruAddFunctionName,
    signature = FunctionSignature(
        listOf(
            FunctionParameterDeclaration(
                QueryParamTerms.VALUE,
                listOf(PrimitiveTypeNature.Duration, PrimitiveTypeNature.Null)
            ),
            FunctionParameterDeclaration(
                QueryParamTerms.VALUE,
                listOf(PrimitiveTypeNature.Decimal, PrimitiveTypeNature.Null)
            )
        )
    )
), IComputableFunction {

    /**
     * This flag is true for every instance, whatever the part.
     */
    override val isExtension: Boolean get() = true
    /**
     * Looked up on each access; the map holds an entry for every DurationPart, so getValue finds
     * one.
     */
    override val nodeDescription get() = DurationAddFunctionExpression.descriptionOf(part)

    override fun getType(dependencies: IFunctionTypeComputationDependencies, node: FunctionExpression): TypeMirrorDomain {
        // A null duration or amount gives null, so either argument makes the result nullable.
        val nullable = node.parameters.any {
            dependencies.typeCalculator.getExpressionType(dependencies.typeSystemContext, it).isNullable
        }

        // Unlike DbDayOfWeekFunction, no extra descriptor is passed: the type is just duration
        // with the computed nullability.
        return TypeMirrorDomain.create(
            dependencies.typeMap,
            nullable,
            dependencies.typeMap.duration
        )
    }

    override fun compute(
        dependencies: IFunctionConstComputationDependencies,
        node: FunctionExpression,
        arguments: List<Any?>
    ): Duration? {
        // The signature declares exactly two arguments, and any other count fails with
        // IllegalArgumentException.
        require(arguments.size == 2)
        // A null duration or amount yields null, which keeps the Null types in the signature
        // meaningful.
        val duration = arguments[0] ?: return null
        // Besides checking the type, require smart-casts duration to Duration for the plus call.
        require(duration is Duration)
        val value = arguments[1] ?: return null
        // The amount must be a BigDecimal, matching the Decimal parameter type.
        require(value is BigDecimal)

        // toLong drops the fraction, so an amount of 2.7 adds 2 units of the part. For example,
        // 2.7 with a seconds unit adds 2 seconds. Duration.plus throws ArithmeticException when
        // the total overflows.
        return duration.plus(value.toLong(), part.chronoUnit)
    }
}
