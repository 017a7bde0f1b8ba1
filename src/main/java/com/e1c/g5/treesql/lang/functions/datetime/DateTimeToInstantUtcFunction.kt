/*
 * Defines ToInstantUtc, a single-parameter function that reads a local date-time as UTC and
 * returns an Instant. DateTimeToInstantFunction.optimize produces its node when the time zone
 * argument is a UTC constant. The result type is an instant that is nullable exactly when the
 * argument is nullable. Constant evaluation passes nulls through and maps the minimum date-time to
 * the minimum instant.
 */
package com.e1c.g5.treesql.lang.functions.datetime

import com.e1c.g5.datalayer.misc.TreeSqlComputationException
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeNature
import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.ast.expressions.IFunctionExpressionDescription
import com.e1c.g5.treesql.domain.QueryParamTerms
import com.e1c.g5.treesql.internal.lang.messages
import com.e1c.g5.treesql.internal.lang.functions.FunctionParameterDeclaration
import com.e1c.g5.treesql.internal.lang.functions.FunctionSignature
import com.e1c.g5.treesql.internal.lang.functions.IComputableFunction
import com.e1c.g5.treesql.internal.lang.functions.IFunctionConstComputationDependencies
import com.e1c.g5.treesql.internal.lang.functions.IFunctionTypeComputationDependencies
import com.e1c.g5.treesql.internal.lang.functions.TreeSqlFunction
import com.e1c.g5rt.types.base.DateTimeG5Type
import com.e1c.g5rt.types.base.InstantG5Type
import org.threeten.bp.DateTimeException
import org.threeten.bp.Instant
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZoneOffset

/**
 * Only the English name is given, and the sole parameter accepts LocalDateTime or Null.
 */
object DateTimeToInstantUtcFunction : TreeSqlFunction(
    "ToInstantUtc",
    FunctionSignature(
        parameters = listOf(
            FunctionParameterDeclaration(
                QueryParamTerms.DATETIME_VALUE,
                listOf(PrimitiveTypeNature.LocalDateTime, PrimitiveTypeNature.Null)
            )
        ),
    )
), IComputableFunction {

    override val nodeDescription: IFunctionExpressionDescription
        get() = DateTimeToInstantUtcFunctionExpression.Description

    override fun getType(
        dependencies: IFunctionTypeComputationDependencies,
        node: FunctionExpression
    ): TypeMirrorDomain {
        // With no time zone parameter, nullability comes only from the single operand.
        return TypeMirrorDomain.create(
            dependencies.typeMap,
            dependencies.typeCalculator.getExpressionType(
                dependencies.typeSystemContext,
                node.parameters.first()
            ).isNullable,
            dependencies.typeMap.instant
        )
    }

    override fun compute(
        dependencies: IFunctionConstComputationDependencies,
        node: FunctionExpression,
        arguments: List<Any?>
    ): Instant? {
        // Exactly one argument is expected, matching the one-parameter signature.
        require(arguments.size == 1)
        // A null date-time produces a null instant.
        val localDateTimeValue = arguments[0] ?: return null
        require(localDateTimeValue is LocalDateTime)

        // Альтернативный перевод на Instant, когда нет эквивалента "минимальное значение"
        if (localDateTimeValue == DateTimeG5Type.MIN_VALUE) {
            // Checked before conversion, so the minimum date-time never reaches atZone.
            return InstantG5Type.MIN_VALUE
        }

        try {
            // UTC has no gaps or overlaps, so the only failure is an out-of-range date-time. The
            // error message names the UTC id, which is "Z".
            return localDateTimeValue.atZone(ZoneOffset.UTC).toInstant()
        } catch (e: DateTimeException) {
            throw TreeSqlComputationException(
                message = messages.timezone_operation_error_occurred(ZoneOffset.UTC.id),
                cause = e
            )
        }
    }
}
