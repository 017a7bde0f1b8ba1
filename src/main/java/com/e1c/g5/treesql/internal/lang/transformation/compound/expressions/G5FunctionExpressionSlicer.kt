package com.e1c.g5.treesql.internal.lang.transformation.compound.expressions

import com.e1c.g5.datalayer.mapping.SlotEssence
import com.e1c.g5.datalayer.mapping.typemapping.getSlotsByStructureFieldIndex
import com.e1c.g5.datalayer.misc.TreeSqlValidationException
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMirror
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeNature
import com.e1c.g5.datalayer.typemirrors.StructuralTypeMirror
import com.e1c.g5.datalayer.typemirrors.TypeMirror
import com.e1c.g5.datalayer.typemirrors.basevalues.BaseUndefinedValue
import com.e1c.g5.datalayer.typemirrors.dbms.DB_TYPE_MAP
import com.e1c.g5.treesql.DerivativeParameter
import com.e1c.g5.treesql.DerivativeParameterContainer
import com.e1c.g5.treesql.ExternalSubExpressionsContainer
import com.e1c.g5.treesql.SingleValueTransformer
import com.e1c.g5.treesql.SingleValueTransformingDerivativeParameter
import com.e1c.g5.treesql.ValuePairTransformingDerivativeParameter
import com.e1c.g5.treesql.ast.PropertyKind
import com.e1c.g5.treesql.ast.expressions.ArithmeticExpression
import com.e1c.g5.treesql.ast.expressions.CaseExpression
import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.check.IsNullExpression
import com.e1c.g5.treesql.ast.expressions.check.LikeExpression
import com.e1c.g5.treesql.ast.expressions.check.LikePatternFragment
import com.e1c.g5.treesql.ast.expressions.check.LikePatternSource
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.DbAssertExpression
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.DbGuardedValueExpression
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.ExternalSubExpressionValue
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.ast.expressions.value.ParameterExpression
import com.e1c.g5.treesql.customsource.IExternalConnectionsManagerBase
import com.e1c.g5.treesql.internal.lang.messages
import com.e1c.g5.treesql.internal.lang.transformation.compound.expressions.value.getSlotTypeDomain
import com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation.ITypeCalculator
import com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation.getSlicedExpressionTypeDomain
import com.e1c.g5.treesql.internal.lang.transformation.nullableExpression
import com.e1c.g5.treesql.internal.lang.validation.typeMirrorsToMessage
import com.e1c.g5.treesql.lang.functions.AssertFunctionExpression
import com.e1c.g5.treesql.lang.functions.ContainsFunctionExpression
import com.e1c.g5.treesql.lang.functions.ContainsSubstringParameterTransformer
import com.e1c.g5.treesql.lang.functions.EndsWithFunctionExpression
import com.e1c.g5.treesql.lang.functions.EndsWithSubstringParameterTransformer
import com.e1c.g5.treesql.lang.functions.FirstNotNullFunctionExpression
import com.e1c.g5.treesql.lang.functions.GuardedValueFunctionExpression
import com.e1c.g5.treesql.lang.functions.IsNullFunctionExpression
import com.e1c.g5.treesql.lang.functions.StartsWithFunctionExpression
import com.e1c.g5.treesql.lang.functions.StartsWithSubstringParameterTransformer
import com.e1c.g5.treesql.lang.functions.SubstringEndIndexTransformer
import com.e1c.g5.treesql.lang.functions.SubstringFunctionExpression
import com.e1c.g5.treesql.lang.functions.SubstringStartIndexTransformer
import com.e1c.g5.treesql.lang.functions.V8SubstringFunctionExpression
import com.e1c.g5.treesql.lang.functions.ValueTypeFunctionExpression
import com.e1c.g5.treesql.lang.functions.datetime.DateTimePeriodEndFunctionExpression
import com.e1c.g5.treesql.lang.functions.datetime.DateTimePeriodStartFunctionExpression
import com.e1c.g5.treesql.lang.functions.datetime.DayOfWeekFunctionExpression
import com.e1c.g5.treesql.lang.functions.datetime.DbDayOfWeekFunctionExpression
import com.e1c.g5.treesql.lang.functions.datetime.WithDayOfWeekFunctionExpression
import com.e1c.g5rt.types.enums.DayOfWeekG5Enum
import com.e1c.g5rt.utils.common.LangAlias
import java.math.BigDecimal
import org.threeten.bp.DayOfWeek

/**
 * Slices calls of the query functions. Most functions work on values of one primitive type and
 * keep their call, over the value columns of their arguments; their type id follows from their
 * single result type. The functions that pick one of several values (IsNull, FirstNotNull) are
 * sliced column by column; a few others become their database forms: substring search becomes
 * LIKE, substring takes a first position and a length, assert and guarded value become the
 * database checks, and the start and end of a period are computed from date parts.
 */
@Suppress("LongParameterList")
internal class G5FunctionExpressionSlicer(
    private val externalConnectionsManager: IExternalConnectionsManagerBase,
    private val domainTypeCalculator: ITypeCalculator,
    private val dbTypeCalculator: ITypeCalculator,
    private val externalSubExpressionsContainer: ExternalSubExpressionsContainer,
    private val derivativeParameterContainer: DerivativeParameterContainer,
    private val slicingFacade: IExpressionSlicingFacade,
    private val beginOfWeek: DayOfWeek,
) : ISingleExpressionSlicer<FunctionExpression> {

    /**
     * Read through the facade on every access instead of being kept in a field.
     */
    private val domainContext
        get() = slicingFacade.domainTypeSystemContext

    private val typesMapping
        get() = domainContext.typesMapping

    /**
     * Every other function is split by column kind: type id columns and value columns are built
     * separately.
     */
    override fun slice(node: FunctionExpression, target: SlotEssence): IExpression = when (node) {
        // These pick one of their arguments, so every column, type ids included, comes from the
        // argument picked.
        is IsNullFunctionExpression -> sliceFirstNotNull(listOf(node.first, node.second), target)
        is FirstNotNullFunctionExpression -> sliceFirstNotNull(node.operands, target)
        is GuardedValueFunctionExpression -> sliceGuardedValue(node, target)
        else -> if (target.essence.isTypeIdPart) sliceTypeId(node, target) else sliceValue(node, target)
    }

    /**
     * The type id of the single type the result has in the target slot; it is NULL whenever an
     * argument that can be NULL is.
     */
    private fun sliceTypeId(node: FunctionExpression, target: SlotEssence): IExpression {
        val resultType = domainTypeCalculator.getExpressionType(domainContext, node)
        val slotType = getSlotTypeDomain(typesMapping, resultType, target.slot)
        val types = slotType.typeSet - domainContext.typeMap.null_
        // A result that can only be NULL has NULL in every column.
        if (types.isEmpty()) return ConstantExpression.Description.nullConst()
        // A result with several types in this slot is allowed only for the start and end of a
        // period. Their type id column is taken from the operand, since the result keeps the
        // operand's type.
        val type = types.singleOrNull() ?: return when (node) {
            // The start and the end of a period keep the type of a date or date-time operand.
            is DateTimePeriodStartFunctionExpression -> slicingFacade.sliceOrGenValueExpression(node.operand, target)
            is DateTimePeriodEndFunctionExpression -> slicingFacade.sliceOrGenValueExpression(node.operand, target)
            else -> throw unsupportedForTypes(node, types)
        }
        val typeId = slicingFacade.generateStaticTypeIdExpression(type, target.essence)
        // A result that is never NULL needs no NULL check.
        if (!resultType.isNullable) return typeId
        // Only arguments that can be NULL give markers. The type id becomes NULL as soon as any of
        // those markers is NULL.
        val markers = node.parameters
            .filter { domainTypeCalculator.getExpressionType(domainContext, it).isNullable }
            .map { slicingFacade.getNullableMarker(it) }
        return nullableExpression(
            dbTypeCalculator,
            slicingFacade.dbTypeSystemContext,
            typeId,
            *markers.toTypedArray()
        )
    }

    /**
     * A call the slicer builds keeps its database type, which follows from the domain type of
     * [node] only.
     */
    private fun sliceValue(node: FunctionExpression, target: SlotEssence): IExpression = sliceValueCall(node, target).also {
        // A copied call may still hold its domain type.
        if (it is FunctionExpression && it.typeDomain?.typeMap != slicingFacade.dbTypeSystemContext.typeMap) {
            // The type domain is set from the domain type of the original node for this target, so
            // the built call carries the database typing.
            it.typeDomain = getSlicedExpressionTypeDomain(typesMapping, domainTypeCalculator.getExpressionType(domainContext, node), target)
        }
    }

    private fun sliceValueCall(node: FunctionExpression, target: SlotEssence): IExpression = when (node) {
        is DateTimePeriodStartFunctionExpression -> sliceDateTimePeriodStart(slicingFacade, domainTypeCalculator, node, target.essence)
        is DateTimePeriodEndFunctionExpression -> sliceDateTimePeriodEnd(slicingFacade, domainTypeCalculator, node, target.essence)
        is ContainsFunctionExpression -> sliceLike(node.source, node.substring, ContainsSubstringParameterTransformer)
        is StartsWithFunctionExpression -> sliceLike(node.source, node.substring, StartsWithSubstringParameterTransformer)
        is EndsWithFunctionExpression -> sliceLike(node.source, node.substring, EndsWithSubstringParameterTransformer)
        is SubstringFunctionExpression -> sliceSubstring(node, target)
        is AssertFunctionExpression -> DbAssertExpression(slicingFacade.slicePredicateExpression(node.condition), node.msg)
        is ValueTypeFunctionExpression -> sliceValueType(node)
        is DayOfWeekFunctionExpression -> sliceDayOfWeek(node, target)
        is WithDayOfWeekFunctionExpression -> sliceWithDayOfWeek(node, target)
        else -> sliceCall(node, target)
    }

    /**
     * The call itself over the value columns of its arguments. The result must be a value of one
     * primitive type, kept in slot 0.
     */
    private fun sliceCall(node: FunctionExpression, target: SlotEssence): IExpression {
        // A column the result never fills is NULL, and no call is built for it.
        if (!hasResultColumn(node, target)) return ConstantExpression.Description.nullConst()
        return copyWithParameters(node, node.parameters.map { sliceArgument(node, it) })
    }

    /**
     * Whether the result of the call has the target column; the call yields values of one
     * primitive type, which fill only the column of their nature in slot 0.
     */
    private fun hasResultColumn(node: FunctionExpression, target: SlotEssence): Boolean {
        val types = domainTypeCalculator.getExpressionType(domainContext, node).typeSet - domainContext.typeMap.null_
        if (types.isEmpty()) return false
        // A result of several types, or of one non-primitive type, has no single column and is
        // rejected.
        val type = types.singleOrNull() as? PrimitiveTypeMirror ?: throw unsupportedForTypes(node, types)
        // The result has only one column: the essence of its primitive nature in slot 0.
        return target.slot == 0 && typesMapping.getMapping(type.nature).essence == target.essence
    }

    /**
     * The value column of an argument of one primitive type: arguments of a compound type can't be
     * handed to a function.
     */
    private fun sliceArgument(node: FunctionExpression, argument: IExpression): IExpression {
        // An argument that can only be NULL is passed as a NULL constant.
        val types = domainTypeCalculator.getExpressionType(domainContext, argument).typeSet - domainContext.typeMap.null_
        if (types.isEmpty()) return ConstantExpression.Description.nullConst()
        val type = types.singleOrNull() as? PrimitiveTypeMirror ?: throw unsupportedForTypes(node, types)
        // The argument is read from the column of its own nature in slot 0, which can differ from
        // the target column of the call.
        return slicingFacade.sliceOrGenValueExpression(argument, typesMapping.getMapping(type.nature).essence.forSlot(0))
    }

    /**
     * A node of the same function with the data of [node] and the given parameters.
     */
    private fun copyWithParameters(node: FunctionExpression, parameters: List<IExpression>): FunctionExpression {
        val description = node.description
        val result = description.createBlank()
        // Data properties are copied and node properties are copied with deepCopyRaw. The
        // parameter list is the only thing replaced, and properties of other kinds are not carried
        // over.
        for (property in description.properties) {
            when (property.kind) {
                PropertyKind.Data -> result.setValueData(property, node.getValueData(property))
                PropertyKind.Nodes -> result.setValueNodes(
                    property,
                    if (property === FunctionExpression.Property.Parameters) parameters
                    else node.getValueNodes(property).map { it?.deepCopyRaw(true) }
                )
                PropertyKind.Node -> result.setValueNode(property, node.getValueNode(property)?.deepCopyRaw(true))
                else -> Unit
            }
        }
        // The position is kept so that later validation errors point at the original call.
        result.position = node.position
        return result
    }

    /**
     * CASE WHEN first IS NOT NULL THEN first WHEN second IS NOT NULL THEN second ... ELSE last END,
     * column by column. An argument that is never NULL ends the chain.
     */
    private fun sliceFirstNotNull(operands: List<IExpression>, target: SlotEssence): IExpression {
        val nullType = domainContext.typeMap.null_
        val alternatives = mutableListOf<CaseExpression.Alternative>()
        for (operand in operands) {
            // Example: for IsNull(a, b) with a nullable and b never NULL, the result is CASE WHEN
            // marker(a) IS NOT NULL THEN a ELSE b END.
            val type = domainTypeCalculator.getExpressionType(domainContext, operand)
            // A NULL argument is never picked.
            if (type.typeSet.all { it == nullType } && operand !== operands.last()) continue
            val value = slicingFacade.sliceOrGenValueExpression(operand, target)
            // The last operand, or an operand that is never NULL, becomes the ELSE branch, and any
            // operands after it are dropped. With no alternatives collected, it is returned bare.
            if (!type.isNullable || operand === operands.last()) {
                return if (alternatives.isEmpty()) value else CaseExpression(null, alternatives, value)
            }
            alternatives.add(CaseExpression.Alternative(IsNullExpression(slicingFacade.getNullableMarker(operand), true), value))
        }
        // This line is reached only with an empty operand list, since the loop always returns at
        // the last operand.
        return if (alternatives.isEmpty()) ConstantExpression.Description.nullConst() else CaseExpression(null, alternatives, null)
    }

    /**
     * Every column of the value is guarded by the condition, typed as the column of the value's
     * domain is.
     */
    private fun sliceGuardedValue(node: GuardedValueFunctionExpression, target: SlotEssence): IExpression {
        val valueDomain = domainTypeCalculator.getExpressionType(domainContext, node.valueExpression)
        // The descriptor comes from the domain of the guarded value, not from the function's
        // result, so the column keeps the value's length and precision.
        val physicalType = DB_TYPE_MAP[target.essence.valueNature]
        val descriptor = if (physicalType.typeDescriptorClass != null) {
            typesMapping.getEssenceTypeDescriptor(valueDomain, target.slot, target.essence)
        } else {
            null
        }
        return DbGuardedValueExpression(
            slicingFacade.slicePredicateExpression(node.condition),
            node.msg,
            slicingFacade.sliceOrGenValueExpression(node.valueExpression, target),
            physicalType,
            descriptor
        )
    }

    /**
     * `source LIKE pattern`, where the pattern is the substring turned into LIKE fragments by
     * [transformer]: at once for a constant, through a derivative parameter for a parameter, and
     * when the statement runs for a value of an external connection.
     */
    private fun sliceLike(source: IExpression, substring: IExpression, transformer: SingleValueTransformer): IExpression {
        // The source and any computed pattern are read from the string column in slot 0.
        val stringEssence = typesMapping.getMapping(PrimitiveTypeNature.String).essence.forSlot(0)
        val result = LikeExpression(
            slicingFacade.sliceOrGenValueExpression(source, stringEssence),
            ConstantExpression.Description.nullConst(),
            ConstantExpression.Description.nullConst(),
        )
        result.patternFragments = when (substring) {
            is ConstantExpression -> {
                // The transformers used here turn a constant into a list of LIKE fragments.
                @Suppress("UNCHECKED_CAST")
                LikePatternSource.Inline(transformer.transform(substring.value) as List<LikePatternFragment>)
            }
            is ParameterExpression -> LikePatternSource.DerivativeParameter(
                derivativeParameterContainer.registerParameter(
                    SingleValueTransformingDerivativeParameter(substring.deepCopyRaw(true) as IExpression, transformer)
                )
            )
            is ExternalSubExpressionValue -> {
                // The value comes from the main query, so it must be registered there.
                check(substring.name in externalSubExpressionsContainer.parameters) {
                    "External sub-expression ${substring.name} is not registered"
                }
                // After the registration check, this is handled like any other computed value.
                LikePatternSource.ExternalExpression(
                    applyTransformationToExternalExpression(slicingFacade.sliceOrGenValueExpression(substring, stringEssence), transformer)
                )
            }
            else -> LikePatternSource.ExternalExpression(
                applyTransformationToExternalExpression(slicingFacade.sliceOrGenValueExpression(substring, stringEssence), transformer)
            )
        }
        return result
    }

    /**
     * Substring from a zero-based begin to an exclusive end becomes the database substring from a
     * first position counted from 1 over a length. Constants are computed at once, parameters
     * through derivative parameters, other values by arithmetic.
     */
    private fun sliceSubstring(node: SubstringFunctionExpression, target: SlotEssence): IExpression {
        if (!hasResultColumn(node, target)) return ConstantExpression.Description.nullConst()
        val source = sliceArgument(node, node.source)
        val begin = node.beginPosition
        val end = node.endPosition
        // Only a numeric constant is transformed at compile time; any other begin is handled
        // below.
        val beginValue = (begin as? ConstantExpression)?.value as? BigDecimal
        // Example: a zero-based begin of 2 becomes first position 3, which is begin + 1 in the
        // arithmetic branch.
        val first = when {
            beginValue != null -> ConstantExpression.Description.number(SubstringStartIndexTransformer.transform(beginValue) as BigDecimal)
            begin is ParameterExpression -> derivativeParameter(
                SingleValueTransformingDerivativeParameter(begin.deepCopyRaw(true) as IExpression, SubstringStartIndexTransformer)
            )
            else -> ArithmeticExpression.Description.add(sliceArgument(node, begin), 1)
        }
        // An absent end, or an Undefined constant end, means "to the end of the string".
        val endIsOpen = end == null || (end as? ConstantExpression)?.value === BaseUndefinedValue
        val endValue = (end as? ConstantExpression)?.value as? BigDecimal
        // Example: begin 2 and end 5 give length 3, which is end − begin in the arithmetic branch.
        // A derivative parameter is used when each bound is either a parameter or a numeric
        // constant. In the last branch end can't be null, because an open end was handled first.
        val length = when {
            // Any string shorter than 2^30 characters is taken to its end.
            endIsOpen -> ConstantExpression.Description.number(UNLIMITED_LENGTH)
            beginValue != null && endValue != null ->
                ConstantExpression.Description.number(SubstringEndIndexTransformer.transform(beginValue, endValue) as BigDecimal)
            (begin is ParameterExpression || beginValue != null) && (end is ParameterExpression || endValue != null) -> derivativeParameter(
                ValuePairTransformingDerivativeParameter(
                    begin.deepCopyRaw(true) as IExpression,
                    end!!.deepCopyRaw(true) as IExpression,
                    SubstringEndIndexTransformer
                )
            )
            else -> ArithmeticExpression.Description.subtract(sliceArgument(node, end!!), sliceArgument(node, begin))
        }
        return V8SubstringFunctionExpression(source, first, length)
    }

    /**
     * A parameter the compiler derives from the input parameters; it keeps its name in the
     * database statement, and its value is computed when the statement runs.
     */
    private fun derivativeParameter(parameter: DerivativeParameter): IExpression =
        ParameterExpression(derivativeParameterContainer.registerParameter(parameter), true)

    /**
     * The type of a value is its type id; a NULL value has the NULL type unless the call asks for
     * NULL instead.
     */
    private fun sliceValueType(node: ValueTypeFunctionExpression): IExpression {
        val typeValue = slicingFacade.sliceExpressionType(node.operand)
        // When the call asks for NULL on a NULL value, or the operand is never NULL, the sliced
        // type is returned as it is.
        if (node.nullTypeIsNull || !domainTypeCalculator.getExpressionType(domainContext, node.operand).isNullable) return typeValue
        // Otherwise a NULL operand is reported with the static type id of NULL.
        return CaseExpression.Description.createSimple(
            IsNullExpression(slicingFacade.getNullableMarker(node.operand), true),
            typeValue,
            slicingFacade.generateStaticTypeIdExpression(domainContext.typeMap.null_, typesMapping.essenceDescription.typeEssence)
        )
    }

    /**
     * The day of the week is an enumeration value whose number is computed by the database.
     */
    private fun sliceDayOfWeek(node: DayOfWeekFunctionExpression, target: SlotEssence): IExpression {
        // A result that is not a single structural type is NULL in every column.
        val enumType = singleStructuralType(node) ?: return ConstantExpression.Description.nullConst()
        // Only the number column of the enumeration is computed by the database; every other
        // column is NULL.
        return if (target == getNumberColumn(enumType)) {
            DbDayOfWeekFunctionExpression(sliceArgument(node, node.operand))
        } else {
            ConstantExpression.Description.nullConst()
        }
    }

    /**
     * The days of the week are passed as their numbers; a call without the start of the week takes
     * the one the statement is compiled with.
     */
    private fun sliceWithDayOfWeek(node: WithDayOfWeekFunctionExpression, target: SlotEssence): IExpression {
        // As with other calls, a column the result doesn't fill is NULL.
        if (!hasResultColumn(node, target)) return ConstantExpression.Description.nullConst()
        val beginOfWeekArgument = node.beginOfWeek
        val parameters = listOf(
            sliceArgument(node, node.operand),
            sliceDayNumber(node, node.value),
            if (beginOfWeekArgument != null) {
                sliceDayNumber(node, beginOfWeekArgument)
            } else {
                // Enumeration ordinals start at 0 and the day numbers passed here start at 1, so
                // the first enumeration value is passed as 1.
                ConstantExpression.Description.number(DayOfWeekG5Enum.fromJavaDayOfWeek(beginOfWeek).ordinal + 1)
            }
        )
        return copyWithParameters(node, parameters)
    }

    /**
     * The number of a day of the week given as an enumeration value or as a number.
     */
    private fun sliceDayNumber(node: FunctionExpression, argument: IExpression): IExpression {
        // An argument that is not a single structural type is taken to be a plain number.
        val enumType = singleStructuralType(argument) ?: return sliceArgument(node, argument)
        return slicingFacade.sliceOrGenValueExpression(argument, getNumberColumn(enumType))
    }

    private fun singleStructuralType(expression: IExpression): StructuralTypeMirror? =
        (domainTypeCalculator.getExpressionType(domainContext, expression).typeSet - domainContext.typeMap.null_)
            .singleOrNull() as? StructuralTypeMirror

    /**
     * The column of the first field of an enumeration, which holds its number.
     */
    private fun getNumberColumn(enumType: StructuralTypeMirror): SlotEssence {
        // The number is read from the first slot of the first field, using the first primitive
        // type of that field.
        val slot = typesMapping.getSlotsByStructureFieldIndex(enumType).first()
        val fieldType = enumType.fields.first().typeDomain.typeSet.filterIsInstance<PrimitiveTypeMirror>().first()
        return typesMapping.getMapping(fieldType.nature).essence.forSlot(slot)
    }

    private fun unsupportedForTypes(node: FunctionExpression, types: Collection<TypeMirror>) =
        TreeSqlValidationException(
            node.position,
            messages.unsupported_function_for_type(node.name.namePlain, typeMirrorsToMessage(LangAlias.DEFAULT, types))
        )

    private companion object {
        /**
         * The length of a substring without an end: 2^30, as in the substring end transformer.
         */
        const val UNLIMITED_LENGTH = 1L shl 30
    }
}
