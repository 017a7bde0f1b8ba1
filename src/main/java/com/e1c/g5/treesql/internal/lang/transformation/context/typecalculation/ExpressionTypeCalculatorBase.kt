/*
 * Computes the type domains of select-list items and sliced expressions, and keeps decimal types
 * within a 37-digit limit. A select item's domain is the merge of that column's types over all
 * union parts, after which any decimal descriptor goes through adjustNumberDescriptor. The
 * remaining helpers give minimal descriptors for null casts and map type mirrors between the main
 * and external registries through their shared host type.
 */
package com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation

import com.e1c.g5.datalayer.mapping.SlotEssence
import com.e1c.g5.datalayer.mapping.typemapping.ITypesMapping
import com.e1c.g5.datalayer.typemirrors.BinaryTypeDescriptor
import com.e1c.g5.datalayer.typemirrors.DecimalTypeDescriptor
import com.e1c.g5.datalayer.typemirrors.Length
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMirror
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeNature
import com.e1c.g5.datalayer.typemirrors.StringTypeDescriptor
import com.e1c.g5.datalayer.typemirrors.TypeDescriptor
import com.e1c.g5.datalayer.typemirrors.TypeMirror
import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.datalayer.typemirrors.dbms.DB_TYPE_MAP
import com.e1c.g5.datalayer.typemirrors.dbms.DbTypeMirrorRegistry
import com.e1c.g5.datalayer.typemirrors.spi.IExternalTypeMirrorRegistry
import com.e1c.g5.datalayer.typemirrors.spi.ITypeMirrorRegistry
import com.e1c.g5.treesql.ast.statements.ExpressionSelectListItem
import com.e1c.g5.treesql.ast.statements.SelectStatement
import com.e1c.g5.treesql.internal.lang.transformation.compound.ITypeSystemContext
import com.e1c.g5rt.types.IG5Type

/**
 * Fraction digits kept when a too-long decimal is cut, unless the original had fewer.
 */
const val MIN_FRACTIONAL_PART_LENGTH = 5
/**
 * Longest decimal length left unchanged by adjustNumberDescriptor.
 */
const val MAX_NUMBER_LENGTH = 37

internal fun getSelectItemTypeDomain(
    typeSystemContext: ITypeSystemContext,
    typeCalculator: ITypeCalculator,
    select: SelectStatement,
    itemIndex: Int
): TypeMirrorDomain {
	// The expression at itemIndex is taken from every union part, so each part's select list must
	// have an ExpressionSelectListItem at that position.
	val typeDomain = TypeMirrorDomain.simpleMerge(typeSystemContext.typeMap,
		select.unionParts.asSequence().map { part -> part.selectList[itemIndex] as ExpressionSelectListItem }.map { item ->
			typeCalculator.getExpressionType(typeSystemContext, item.expression)
		}.toList()
	)
	return adjustNumberDescriptor(typeDomain)
}

/**
 * The mapping gives the descriptor and nullability for the target slot and essence; the result is
 * built in the DB type map with the DB mirror for the essence's value nature.
 */
internal fun getSlicedExpressionTypeDomain(
	typesMapping: ITypesMapping,
	domainType: TypeMirrorDomain,
	target: SlotEssence
): TypeMirrorDomain =
	typesMapping.getEssenceTypeDescriptorAndNullability(domainType, target.slot, target.essence).let { (essenceTypeDescriptor, isNullable) ->
		TypeMirrorDomain.create(DbTypeMirrorRegistry.typeMap, isNullable, DB_TYPE_MAP[target.essence.valueNature], essenceTypeDescriptor)
	}

/**
 * Descriptors up to 37 long are returned unchanged. Otherwise, with integerPartLength 30 and
 * fractionalPartLength 10, the kept fraction is min(max(5, 37 - 30), 10) = 7, giving create(30,
 * 7); with integerPartLength 40 it is min(max(5, -3), 10) = 5, giving create(32, 5).
 */
internal fun adjustNumberDescriptor(descriptor: DecimalTypeDescriptor): DecimalTypeDescriptor =
	if (descriptor.length <= MAX_NUMBER_LENGTH)
		descriptor
	else
		descriptor
			.let { val fractionalPartLength = minOf(maxOf(MIN_FRACTIONAL_PART_LENGTH, MAX_NUMBER_LENGTH - descriptor.integerPartLength), descriptor.fractionalPartLength)
				DecimalTypeDescriptor.create(MAX_NUMBER_LENGTH - fractionalPartLength, fractionalPartLength) }

/**
 * Only the decimal descriptor is replaced; a domain without one comes back unchanged.
 */
internal fun adjustNumberDescriptor(typeDomain: TypeMirrorDomain): TypeMirrorDomain =
	typeDomain.typeDescriptor(PrimitiveTypeNature.Decimal)
		?.let { @Suppress("UNCHECKED_CAST") it as DecimalTypeDescriptor }
		?.let {	adjustNumberDescriptor(it)
			.let { descriptor -> typeDomain.with(descriptor) }
		} ?: typeDomain

/**
 * Binary, decimal and string mirrors get a length-1 descriptor, with non-exact length for binary
 * and string and decimal (1, 0); every other mirror gets null.
 */
internal fun descriptorForNullCast(type: TypeMirror): TypeDescriptor? =
	when (type) {
		is PrimitiveTypeMirror.Binary -> BinaryTypeDescriptor.create(Length.Limited.create(1, isExact = false))
		is PrimitiveTypeMirror.Decimal -> DecimalTypeDescriptor.create(1, 0)
		is PrimitiveTypeMirror.String -> StringTypeDescriptor.create(Length.Limited.create(1, isExact = false), isRTL = false)
		else -> null
	}

/**
 * Goes through the host type: external mirror to host type, then host type to the main registry's
 * mirror.
 */
internal fun getMainTypeMirror(
	mainTypeMirrorRegistry: ITypeMirrorRegistry<IG5Type>,
	externalTypeMirrorRegistry: IExternalTypeMirrorRegistry<IG5Type>,
    externalTypeMirror: TypeMirror
): TypeMirror =
	externalTypeMirrorRegistry.getHostType(externalTypeMirror).let { mainTypeMirrorRegistry.getTypeMirror(it) }

/**
 * The reverse of getMainTypeMirror: main mirror to host type, then host type to the external
 * registry's mirror.
 */
internal fun getExternalTypeMirror(
	mainTypeMirrorRegistry: ITypeMirrorRegistry<IG5Type>,
	externalTypeMirrorRegistry: IExternalTypeMirrorRegistry<IG5Type>,
    mainTypeMirror: TypeMirror
): TypeMirror =
	mainTypeMirrorRegistry.getHostType(mainTypeMirror).let { externalTypeMirrorRegistry.getTypeMirror(it) }
