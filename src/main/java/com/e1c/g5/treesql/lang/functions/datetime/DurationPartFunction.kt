/*
 * Defines a computable query function, one instance per DurationPart, that takes one Duration or
 * null argument and returns one component of it as a decimal. getType reports a long-like decimal
 * whose nullability follows the argument's type. compute evaluates a constant argument by
 * splitting the total seconds into whole days, hours within a day, minutes within an hour or
 * seconds within a minute, or by taking whole milliseconds from the nanosecond field. The node
 * description comes from the per-part table in DurationPartFunctionExpression.
 */
package com.e1c.g5.treesql.lang.functions.datetime

import com.e1c.g5.datalayer.typemirrors.DecimalTypeDescriptor
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeNature
import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.ast.expressions.IFunctionExpressionDescription
import com.e1c.g5.treesql.ast.expressions.value.DurationPart
import com.e1c.g5.treesql.domain.QueryParamTerms
import com.e1c.g5.treesql.internal.lang.functions.FunctionParameterDeclaration
import com.e1c.g5.treesql.internal.lang.functions.FunctionSignature
import com.e1c.g5.treesql.internal.lang.functions.IComputableFunction
import com.e1c.g5.treesql.internal.lang.functions.IFunctionConstComputationDependencies
import com.e1c.g5.treesql.internal.lang.functions.IFunctionTypeComputationDependencies
import com.e1c.g5.treesql.internal.lang.functions.TreeSqlFunction
import org.threeten.bp.Duration
import java.math.BigDecimal

/**
 * The name embeds the part's chrono unit name, so each part yields a distinct function name.
 */
class DurationPartFunction(
    val part: DurationPart,
)
    : TreeSqlFunction(
    name = "DurationPart_${part.chronoUnit.name}",
    signature = FunctionSignature(
        parameters = listOf(
            FunctionParameterDeclaration(
                name = QueryParamTerms.VALUE,
                typeNatures = listOf(
                    PrimitiveTypeNature.Duration,
                    PrimitiveTypeNature.Null,
                ),
            )
        )
    )
), IComputableFunction {

    override val nodeDescription: IFunctionExpressionDescription get() = DurationPartFunctionExpression.descriptionOf(part)

    override fun getType(dependencies: IFunctionTypeComputationDependencies, node: FunctionExpression): TypeMirrorDomain {
        // Only the single parameter's nullability is consulted; the value type is always a
        // LONG_LIKE decimal.
        return TypeMirrorDomain.create(
            dependencies.typeMap,
            isNullable = dependencies.typeCalculator.getExpressionType(dependencies.typeSystemContext, node.parameters.first()).isNullable,
            dependencies.typeMap.decimal,
            DecimalTypeDescriptor.LONG_LIKE
        )
    }

    override fun compute(
        dependencies: IFunctionConstComputationDependencies,
        node: FunctionExpression,
        arguments: List<Any?>
    ): Any? {
        // A null argument gives a null result, which is why getType copies the argument's
        // nullability.
        val value = arguments[0] ?: return null
        require(value is Duration)

        // Example: for 93784.5 seconds, seconds is 93784, so DAYS gives 1, HOURS gives 7384/3600 =
        // 2, MINUTES gives 184/60 = 3, SECONDS gives 4, and MILLIS gives 500. Kotlin's / and %
        // truncate toward zero, so a negative seconds count gives zero or negative parts.
        val partValue = when (part) {
            DurationPart.DAYS -> value.seconds / 86400
            DurationPart.HOURS -> value.seconds % 86400 / 3600
            DurationPart.MINUTES -> value.seconds % 3600 / 60
            DurationPart.SECONDS -> value.seconds % 60
            // MILLIS reads only the nanosecond field, so it is always in 0..999 and ignores the
            // seconds; it returns directly because partValue expects a Long.
            DurationPart.MILLIS -> return BigDecimal(value.nano / 1000000)
        }
        return BigDecimal.valueOf(partValue)
    }
}
