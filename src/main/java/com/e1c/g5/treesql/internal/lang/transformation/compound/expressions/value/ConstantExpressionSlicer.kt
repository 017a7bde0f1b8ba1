package com.e1c.g5.treesql.internal.lang.transformation.compound.expressions.value

import com.e1c.g5.datalayer.mapping.SlotEssence
import com.e1c.g5.datalayer.mapping.typemapping.ITypesMapping
import com.e1c.g5.datalayer.mapping.typemapping.IValueDbConverterProvider
import com.e1c.g5.datalayer.mapping.typemapping.getFieldInfoBySlot
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMirror
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeNature
import com.e1c.g5.datalayer.typemirrors.basevalues.StructuralValue
import com.e1c.g5.datalayer.typemirrors.basevalues.getTypeMirror
import com.e1c.g5.datalayer.typemirrors.dbms.DB_TYPE_MAP
import com.e1c.g5.treesql.ast.expressions.CastExpression
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.internal.lang.transformation.compound.expressions.IExpressionSlicingFacade
import com.e1c.g5.treesql.internal.lang.transformation.compound.expressions.ISingleExpressionSlicer
import com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation.ITypeCalculator

/**
 * A constant becomes the base value it holds in the target column: the static type id of the value
 * in a type id part, the value converted into its database form in the column of its nature, and
 * NULL in any column the value does not fill. A structure value is walked down to the field value
 * that fills the target slot.
 */
internal class ConstantExpressionSlicer(
    private val converterProvider: IValueDbConverterProvider,
    private val domainTypeCalculator: ITypeCalculator,
    private val dbTypeCalculator: ITypeCalculator,
    private val slicingFacade: IExpressionSlicingFacade,
) : ISingleExpressionSlicer<ConstantExpression> {

    override fun slice(node: ConstantExpression, target: SlotEssence): IExpression {
        val domainContext = slicingFacade.domainTypeSystemContext
        val typeMap = domainContext.typeMap
        val typesMapping = domainContext.typesMapping

        // The NULL constant is NULL in every column.
        val nodeType = domainTypeCalculator.getExpressionType(domainContext, node)
        // Checked before any slot lookup. all() is also true for an empty type set, so a constant
        // with no types at all gives NULL too.
        if (nodeType.typeSet.all { it == typeMap.null_ }) return ConstantExpression.Description.nullConst()

        val value = valueAtSlot(typesMapping, node.value, target.slot)
        // NoValue means no part fills the slot, while null means a field that fills it holds NULL;
        // both give a NULL column.
        if (value === NoValue || value == null) return ConstantExpression.Description.nullConst()

        val valueType = getTypeMirror(typeMap, value)
        if (target.essence.isTypeIdPart) {
            return slicingFacade.generateStaticTypeIdExpression(valueType, target.essence)
        }
        // A structure keeps its values in the slots of its fields, none in its own slot.
        if (value is StructuralValue || valueType !is PrimitiveTypeMirror) return ConstantExpression.Description.nullConst()
        // A value of another type has nothing in this column.
        if (target.essence !in typesMapping.getEssences(setOf(valueType)).first()) return ConstantExpression.Description.nullConst()
        val nature = valueType.nature

        // Booleans stay as they are: the predicate normalizer converts them once it knows whether
        // they stand for a value or a condition.
        if (nature == PrimitiveTypeNature.Boolean) return ConstantExpression.Description.bool(value as Boolean)

        // The constant is converted first so its database type can be calculated and compared with
        // the column's physical type.
        val dbConstant = ConstantExpression.Description.arbitrary(converterProvider.getConverter(nature).convertToDb(value))
        // A column shared by several natures (an integer in a number column, say) gets a value of
        // its own nature.
        val physicalType = DB_TYPE_MAP[target.essence.valueNature]
        val dbType = dbTypeCalculator.getExpressionType(slicingFacade.dbTypeSystemContext, dbConstant)
        // A NULL database constant, or one whose type already includes the column's physical type,
        // needs no cast.
        return if (dbType.typeSet.all { it == DB_TYPE_MAP.null_ } || physicalType in dbType) {
            dbConstant
        } else {
            CastExpression(dbConstant, physicalType, null)
        }
    }

    /**
     * The value held in slot 0 of the part of [value] that fills [slot], or [NoValue] when no part
     * of the value fills it.
     */
    private fun valueAtSlot(typesMapping: ITypesMapping, value: Any?, slot: Int): Any? {
        // Slot 0 is the value itself, whatever its type, so no structure walk is needed.
        if (slot == 0) return value
        if (value !is StructuralValue) return NoValue
        val shift = typesMapping.getSlotsShift(value.type)
        // Slots before the shift belong to no field of the structure.
        if (slot < shift) return NoValue
        // Example: with a shift of 1, slot 3 is entry 2 of the field infos. The entry's own slot
        // is then looked up in the field's value, so nested structures are walked down to the
        // value at the bottom.
        val fieldInfo = typesMapping.getFieldInfoBySlot(value.type).getOrNull(slot - shift) ?: return NoValue
        return valueAtSlot(typesMapping, value.data[fieldInfo.fieldIndex], fieldInfo.slot)
    }

    /**
     * Marks a slot that no part of the value fills.
     */
    private object NoValue
}
