package com.e1c.g5.treesql.lang.transformation.compound

import com.e1c.g5.datalayer.mapping.SlotEssence
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.ExternalSubExpression
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.value.FieldExpression
import com.e1c.g5.treesql.ast.statements.SelectStatement
import com.e1c.g5.treesql.internal.lang.transformation.compound.expressions.IExpressionSlicingFacade
import com.e1c.g5.treesql.lang.execution.ColumnMapping

/**
 * Allows to slice expressions of external format (e.g. flat but live in other domain or dialect)
 * into three components:
 * 1. external part executed on other dialect or data domain,
 * 2. primary part with outer references that calculates the same values, and
 * 3. restriction predicate.
 */
interface IExternalExpressionSlicer {

    /**
     * Adapts the node so its type suits the external dialect or domain for the target slot.
     */
    fun fitExternalTypeSystem(facade: IExpressionSlicingFacade, node: IExpression, target: SlotEssence): IExpression

    /**
     * Adapts the node so its type suits the main type system for the target slot.
     */
    fun fitMainTypeSystem(facade: IExpressionSlicingFacade, node: IExpression, target: SlotEssence): IExpression

    /**
     * Splits a field reference into the parts this interface describes, fitted to the target slot.
     */
    fun sliceFieldExpression(facade: IExpressionSlicingFacade, node: FieldExpression, target: SlotEssence): IExpression

    /**
     * Rewrites the select using the named external sub-expressions and column mappings, returning
     * a new statement.
     */
    fun sliceSelect(
        externalSubExpressions: Map<ShortName, ExternalSubExpression>,
        facade: IExpressionSlicingFacade,
        select: SelectStatement,
        columnMappings: List<ColumnMapping>
    ): SelectStatement
}
