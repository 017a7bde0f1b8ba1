/*
 * Defines the ToInstant (ВМомент) query function, which turns a local date-time plus a time zone
 * into an Instant. checkParameterDeclarations requires the second argument to have exactly the
 * time zone type. getType gives an instant whose nullability follows the first argument. optimize
 * rewrites calls whose zone is a UTC constant into a single-operand ToInstantUtc node. compute
 * resolves the zone id carried by the time zone value with ZoneId and converts, mapping the
 * minimum date-time to the minimum instant.
 */
package com.e1c.g5.treesql.lang.functions.datetime

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.misc.TreeSqlComputationException
import com.e1c.g5.datalayer.misc.TreeSqlInvalidTimeZoneException
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeNature
import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.datalayer.typemirrors.basevalues.StructuralValue
import com.e1c.g5.datalayer.typemirrors.g5.TIME_ZONE_G5_TYPE_MIRROR
import com.e1c.g5.treesql.ast.withPosition
import com.e1c.g5.treesql.ast.withoutParent
import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.IFunctionExpressionDescription
import com.e1c.g5.treesql.domain.QueryParamTerms
import com.e1c.g5.treesql.internal.lang.messages
import com.e1c.g5.treesql.internal.lang.functions.FunctionParameterDeclaration
import com.e1c.g5.treesql.internal.lang.functions.FunctionSignature
import com.e1c.g5.treesql.internal.lang.functions.IComputableFunction
import com.e1c.g5.treesql.internal.lang.functions.IFunctionConstComputationDependencies
import com.e1c.g5.treesql.internal.lang.functions.IFunctionTypeComputationDependencies
import com.e1c.g5.treesql.internal.lang.functions.TreeSqlFunction
import com.e1c.g5.treesql.internal.lang.transformation.compound.ITypeSystemContext
import com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation.ITypeCalculator
import com.e1c.g5.treesql.lang.createValidationException
import com.e1c.g5rt.types.base.DateTimeG5Type
import com.e1c.g5rt.types.base.InstantG5Type
import org.threeten.bp.DateTimeException
import org.threeten.bp.Instant
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZoneId

/**
 * The first parameter accepts LocalDateTime or Null. The second declares no type list here; its
 * type is verified by checkParameterDeclarations.
 */
object DateTimeToInstantFunction : TreeSqlFunction(
    name = "ToInstant",
    nameRu = "ВМомент",
    signature = FunctionSignature(
        parameters = listOf(
            FunctionParameterDeclaration(
                QueryParamTerms.DATETIME_VALUE,
                listOf(PrimitiveTypeNature.LocalDateTime, PrimitiveTypeNature.Null)
            ),
            FunctionParameterDeclaration(QueryParamTerms.TIME_ZONE_VALUE, null)
        )
    )
), IComputableFunction {

    override val nodeDescription: IFunctionExpressionDescription
        get() = DateTimeToInstantFunctionExpression.Description

    override val isExtension: Boolean
        get() = true

    override fun checkParameterDeclarations(
        dependencies: IFunctionTypeComputationDependencies,
        node: FunctionExpression
    ) {

        // Reads node.parameters[1], so the call must already have at least two parameters.
        val timeZoneParameterType = dependencies.typeCalculator.getExpressionType(
            dependencies.typeSystemContext, node.parameters[1]
        )
        // Второй параметр должен иметь тип часового пояса.
        if (timeZoneParameterType.typeSet.singleOrNull() != TIME_ZONE_G5_TYPE_MIRROR) {
            // The error names the first type in the set, or the null type when the set is empty.
            // For example, a two-type union fails singleOrNull and only its first type is
            // reported.
            throw node.createValidationException(
                messages.invalid_parameter_type_with_name(
                    type = timeZoneParameterType.typeSet.firstOrNull()?.getName(dependencies.langAlias)
                        ?: dependencies.typeMap.null_.getName(dependencies.langAlias),
                    parameterNumber = 1,
                    parameterName = ShortName.unqualified(QueryParamTerms.TIME_ZONE_VALUE.inLang(dependencies.langAlias)),
                    expectedType = TIME_ZONE_G5_TYPE_MIRROR.getName(dependencies.langAlias).fullName
                )
            )
        }
    }

    @Suppress("ReturnCount")
    override fun getType(
        dependencies: IFunctionTypeComputationDependencies,
        node: FunctionExpression
    ): TypeMirrorDomain {
        // Nullability comes only from the date-time argument, so a nullable date-time gives a
        // nullable instant, whatever the time zone's type.
        return TypeMirrorDomain.create(
            dependencies.typeMap,
            dependencies.typeCalculator.getExpressionType(
                dependencies.typeSystemContext,
                node.parameters.first()
            ).isNullable,
            dependencies.typeMap.instant
        )
    }

    override fun optimize(
        typeCalculator: ITypeCalculator,
        typeSystemContext: ITypeSystemContext,
        node: FunctionExpression
    ): IExpression? {
        require(node.parameters.size == 2)
        // The time zone argument is dropped. The operand is detached from this node before it is
        // reattached, and the source position is carried over.
        if (isUtcTimeZoneConstant(node.parameters[1])) {
            return DateTimeToInstantUtcFunctionExpression(
                DateTimeToInstantUtcFunctionExpression.Description,
                operand = node.parameters[0].withoutParent()
            ).withPosition(node.position)
        }
        // Returns null when the time zone is not recognised as a UTC constant, so no replacement
        // is offered.
        return null
    }

    override fun compute(
        dependencies: IFunctionConstComputationDependencies,
        node: FunctionExpression,
        arguments: List<Any?>
    ): Instant? {
        require(arguments.size == 2)
        // A null date-time yields a null result before the time zone is examined, which matches
        // the nullable type from getType.
        val localDateTimeValue = arguments[0] ?: return null
        require(localDateTimeValue is LocalDateTime)
        val timeZoneValue = arguments[1]
        require(timeZoneValue is StructuralValue)
        // The time zone value must hold exactly one data element, a string zone id; single()
        // throws otherwise.
        val timeZoneId = timeZoneValue.data.single()
        require(timeZoneId is String)
        val zoneId = try {
            // ZoneId.of rejects unknown or malformed ids. That failure is reported as an invalid
            // time zone, with the id in the message.
            ZoneId.of(timeZoneId)
        } catch (e: DateTimeException) {
            throw TreeSqlInvalidTimeZoneException(
                message = messages.timezone_not_found_error(timeZoneId),
                cause = e
            )
        }

        // Альтернативный перевод на Instant, когда нет эквивалента "минимальное значение"
        if (localDateTimeValue == DateTimeG5Type.MIN_VALUE) {
            // The zone is resolved first, so an invalid zone id still throws even when the
            // date-time is the minimum value.
            return InstantG5Type.MIN_VALUE
        }

        try {
            // atZone applies the zone rules. A time in a daylight-saving gap moves forward by the
            // gap length (02:30 becomes 03:30 when clocks jump from 02:00 to 03:00), and an
            // overlap takes the earlier offset. Out-of-range results throw DateTimeException,
            // which is wrapped here.
            return localDateTimeValue.atZone(zoneId).toInstant()
        } catch (e: DateTimeException) {
            throw TreeSqlComputationException(
                message = messages.timezone_operation_error_occurred(timeZoneId),
                cause = e
            )
        }
    }
}
