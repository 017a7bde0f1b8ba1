/*
 * Declares the service that single-expression slicers call back into to turn a domain expression
 * into database-level pieces. Slicers such as the structure and IS DISTINCT FROM slicers read the
 * two type system contexts, ask it to slice operands into a given SlotEssence or into tuples, and
 * ask it for type-id expressions. It also slices whole selects and keeps name maps for sliced
 * parameters and external sub-expressions.
 */
package com.e1c.g5.treesql.internal.lang.transformation.compound.expressions

import com.e1c.g5.datalayer.mapping.FieldMapping
import com.e1c.g5.datalayer.mapping.IDbFieldEssence
import com.e1c.g5.datalayer.mapping.SlotEssence
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.typemirrors.TypeMirror
import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.treesql.ExternalSubExpression
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.value.ParameterExpression
import com.e1c.g5.treesql.ast.statements.SelectStatement
import com.e1c.g5.treesql.internal.lang.transformation.compound.ColumnSlicingInfo
import com.e1c.g5.treesql.internal.lang.transformation.compound.ITypeSystemContext

/**
 * Two type systems: domain and db.
 * Each has its own types that should be mapped
 */
interface IExpressionSlicingFacade {
    val domainTypeSystemContext: ITypeSystemContext
    val dbTypeSystemContext: ITypeSystemContext

    fun sliceValueExpression(expression: IExpression, target: SlotEssence): IExpression
    /**
     * sliceStructure uses this variant for a field value, whereas the RemoveTypes and
     * RestrictedTypes slicers delegate their operand to sliceValueExpression.
     */
    fun sliceOrGenValueExpression(expression: IExpression, target: SlotEssence): IExpression

    fun slicePredicateExpression(expression: IExpression): IExpression

    fun sliceExpressionType(expression: IExpression): IExpression

    /**
     * Each set in slots yields one tuple element; IsDistinctFromExpressionSlicer passes the same
     * list for both operands so that their tuples line up element by element.
     */
    fun sliceAsTupleNotSingle(node: IExpression, slots: List<Set<IDbFieldEssence>>): IExpression

    fun getNullableMarker(expression: IExpression): IExpression

    fun generateStaticTypeIdExpression(node: IExpression, essence: IDbFieldEssence): IExpression
    /**
     * This overload takes a statically known type; it is used for the boolean result of IS
     * DISTINCT FROM and for a structure expression's own type.
     */
    fun generateStaticTypeIdExpression(
            type: TypeMirror,
            essence: IDbFieldEssence
    ): IExpression

    fun generateTypeIdExpression(node: IExpression, essence: IDbFieldEssence): IExpression

    fun sliceSelect(select: SelectStatement, selectColumns: List<ColumnSlicingInfo>? = null): SelectStatement

    fun getSelectColumnFieldMapping(select: SelectStatement, column: ShortName): FieldMapping

    val slicedParameters: Map<ShortName, ParameterSlice>

    fun getSlicedParameterName(domainParameter: ParameterExpression, slot: Int, essence: IDbFieldEssence): ShortName
    fun getSlicedParameterName(domainParameter: ParameterExpression, targets: List<SlotEssence>): ShortName

    fun getSlicedParameterType(name: ShortName): TypeMirrorDomain

    val externalSubExpressions: Map<ShortName, ExternalSubExpression>

    fun getSlicedExternalSubExpressionName(
            name: ShortName,
            externalSubExpression: ExternalSubExpression.Domain,
            slot: Int,
            essence: IDbFieldEssence
    ): ShortName

    fun <TExpression : IExpression> prepareDetachedDomainExpressionType(expression: TExpression): TExpression
}
