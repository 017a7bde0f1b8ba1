/*
 * Converts an instant to a local date-time in a given time zone. It supports type checking, zone
 * validation, constant folding and one rewrite. The signature takes the instant and a zone.
 * getType and checkParameterDeclarations derive and check the argument types. optimize swaps a
 * call whose zone is a constant UTC zone for the one-argument UTC node. compute evaluates constant
 * arguments. Both this object and InstantToDateTimeFunctionExpression point at each other through
 * nodeDescription and definition.
 */
package com.e1c.g5.treesql.lang.functions.datetime

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.misc.TreeSqlComputationException
import com.e1c.g5.datalayer.misc.TreeSqlInvalidTimeZoneException
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeNature
import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.datalayer.typemirrors.basevalues.StructuralValue
import com.e1c.g5.datalayer.typemirrors.g5.TIME_ZONE_G5_TYPE_MIRROR
import com.e1c.g5.treesql.ast.withoutParent
import com.e1c.g5.treesql.ast.withPosition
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

object InstantToDateTimeFunction : TreeSqlFunction(
    "ToDateTime",
    "ВДатаВремя",
    FunctionSignature(
        instantToDateTimeParameterDeclarations(),
    )
), IComputableFunction {
    override val isExtension get() = true

    override val nodeDescription: IFunctionExpressionDescription get() = InstantToDateTimeFunctionExpression.Description

    /**
     * The result is a local date-time that is nullable exactly when the instant argument's type is
     * nullable; the zone argument's nullability plays no part.
     */
    override fun getType(dependencies: IFunctionTypeComputationDependencies, node: FunctionExpression): TypeMirrorDomain {
        return TypeMirrorDomain.create(
            dependencies.typeMap,
            dependencies.typeCalculator.getExpressionType(dependencies.typeSystemContext, node.parameters.first()).isNullable,
            dependencies.typeMap.localDateTime,
        )
    }

    /**
     * The zone's type set must hold exactly one mirror, TIME_ZONE_G5_TYPE_MIRROR. An empty set, a
     * set with extra types or another single type all fail here.
     */
    override fun checkParameterDeclarations(dependencies: IFunctionTypeComputationDependencies, node: FunctionExpression) {
        val timeZoneType = dependencies.typeCalculator.getExpressionType(dependencies.typeSystemContext, node.parameters[1])
        val timeZoneTypeMirror = timeZoneType.typeSet.singleOrNull()
        if (timeZoneTypeMirror != TIME_ZONE_G5_TYPE_MIRROR) {
            throw node.createValidationException(
                messages.invalid_parameter_type_with_name(
                    timeZoneType.typeSet.firstOrNull()?.getName(dependencies.langAlias)
                        ?: dependencies.typeMap.null_.getName(dependencies.langAlias),
                    1,
                    ShortName.unqualified(QueryParamTerms.TIME_ZONE_VALUE.inLang(dependencies.langAlias)),
                    TIME_ZONE_G5_TYPE_MIRROR.getName(dependencies.langAlias).fullName,
                ),
            )
        }
    }

    override fun optimize(typeCalculator: ITypeCalculator, typeSystemContext: ITypeSystemContext, node: FunctionExpression): IExpression? {
        require(node.parameters.size == 2)

        // A constant UTC zone is handled by the dedicated UTC conversion
        if (isUtcTimeZoneConstant(node.parameters[1])) {
            // The instant operand is detached with withoutParent and the new node keeps this
            // call's source position, so the one-argument UTC node can stand in for the
            // two-argument call.
            return InstantToDateTimeUtcFunctionExpression(
                InstantToDateTimeUtcFunctionExpression.Description,
                node.parameters[0].withoutParent(),
            ).withPosition(node.position)
        }

        return null
    }

    /**
     * A null instant yields null before the zone is even read, which matches the nullable type
     * from getType. Otherwise the zone must be a StructuralValue whose data holds exactly one
     * String, and that String is parsed as a zone id.
     */
    override fun compute(dependencies: IFunctionConstComputationDependencies, node: FunctionExpression, arguments: List<Any?>): LocalDateTime? {
        require(arguments.size == 2)

        val instant = arguments[0] ?: return null
        require(instant is Instant)
        val timeZoneValue = arguments[1]
        require(timeZoneValue is StructuralValue)
        val timeZoneString = timeZoneValue.data.single()
        require(timeZoneString is String)
        // The zone is parsed before the minimal-instant check, so an unknown or malformed id fails
        // with TreeSqlInvalidTimeZoneException even for the minimal instant.
        val timeZone = try {
            ZoneId.of(timeZoneString)
        } catch (ex: DateTimeException) {
            throw TreeSqlInvalidTimeZoneException(
                messages.timezone_not_found_error(
                    timeZoneString,
                ),
                ex,
            )
        }

        // The minimal instant maps to the minimal date-time whatever the zone
        if (instant == InstantG5Type.MIN_VALUE) {
            return DateTimeG5Type.MIN_VALUE
        }

        try {
            // Example: an instant at 22:00 UTC with zone "+03:00" gives 01:00 local time on the
            // following day. A DateTimeException from the conversion becomes
            // TreeSqlComputationException naming the zone id.
            return instant.atZone(timeZone).toLocalDateTime()
        } catch (ex: DateTimeException) {
            throw TreeSqlComputationException(messages.timezone_operation_error_occurred(timeZoneString), ex)
        }
    }
}

/**
 * The instant parameter accepts the Instant or Null natures. The zone parameter passes null
 * instead of a type list, so its type is checked in checkParameterDeclarations.
 */
private fun instantToDateTimeParameterDeclarations() = listOf(
    FunctionParameterDeclaration(
        QueryParamTerms.INSTANT_VALUE,
        listOf(PrimitiveTypeNature.Instant, PrimitiveTypeNature.Null),
    ),
    FunctionParameterDeclaration(
        QueryParamTerms.TIME_ZONE_VALUE,
        null,
    ),
)
