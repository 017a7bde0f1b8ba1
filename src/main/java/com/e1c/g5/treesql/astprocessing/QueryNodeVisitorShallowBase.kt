/*
 * Dispatches one query node to the visit method for its type and, unless a subclass overrides that
 * method, returns defaultResult for the same param. No method here visits the nodes a node holds,
 * so the walk goes only as deep as a subclass's own calls to visit. A subclass implements
 * defaultResult, overrides the visit methods for the node kinds it handles, and calls visit on the
 * children it needs. The param goes unchanged from visit through accept into the chosen method and
 * on to defaultResult, so it is the only context an unhandled node kind sees.
 */
package com.e1c.g5.treesql.astprocessing

import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.Batch
import com.e1c.g5.treesql.ast.expressions.ArithmeticExpression
import com.e1c.g5.treesql.ast.expressions.AttributeExpression
import com.e1c.g5.treesql.ast.expressions.CaseExpression
import com.e1c.g5.treesql.ast.expressions.CastExpression
import com.e1c.g5.treesql.ast.expressions.CompareExpression
import com.e1c.g5.treesql.ast.expressions.ConcatenationExpression
import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.ast.expressions.IsDistinctFromExpression
import com.e1c.g5.treesql.ast.expressions.RemoveTypesExpression
import com.e1c.g5.treesql.ast.expressions.RestrictedTypesExpression
import com.e1c.g5.treesql.ast.expressions.StructureExpression
import com.e1c.g5.treesql.ast.expressions.StructureFieldExpression
import com.e1c.g5.treesql.ast.expressions.TupleExpression
import com.e1c.g5.treesql.ast.expressions.UnarySignExpression
import com.e1c.g5.treesql.ast.expressions.aggregate.CountAllExpression
import com.e1c.g5.treesql.ast.expressions.aggregate.UnaryAggregateExpression
import com.e1c.g5.treesql.ast.expressions.check.BetweenExpression
import com.e1c.g5.treesql.ast.expressions.check.ExistsExpression
import com.e1c.g5.treesql.ast.expressions.check.InListExpression
import com.e1c.g5.treesql.ast.expressions.check.InSelectExpression
import com.e1c.g5.treesql.ast.expressions.check.IsNullExpression
import com.e1c.g5.treesql.ast.expressions.check.LikeExpression
import com.e1c.g5.treesql.ast.expressions.check.MatchesExpression
import com.e1c.g5.treesql.ast.expressions.check.RefsExpression
import com.e1c.g5.treesql.ast.expressions.column.ColumnAliasExpression
import com.e1c.g5.treesql.ast.expressions.column.ColumnNumberExpression
import com.e1c.g5.treesql.ast.expressions.dbms.BitwiseAndExpression
import com.e1c.g5.treesql.ast.expressions.dbms.DbArbitraryFunctionExpression
import com.e1c.g5.treesql.ast.expressions.dbms.DbConvertExpression
import com.e1c.g5.treesql.ast.expressions.dbms.DbReplicateExpression
import com.e1c.g5.treesql.ast.expressions.dbms.mssql.DbNCharExpression
import com.e1c.g5.treesql.ast.expressions.dbms.pg.DbGetJsonbObjectElementExpression
import com.e1c.g5.treesql.ast.expressions.dbms.pg.DbJsonbBuildObjectExpression
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.ComposeExpression
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.DbArbitraryDmfFunctionExpression
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.DbAssertExpression
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.DbExtractExpression
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.DbFieldExpression
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.DbGuardedValueExpression
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.DbPackExpression
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.ExternalExpression
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.ExternalSubExpressionSlice
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.ExternalSubExpressionValue
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.PackComponentDescription
import com.e1c.g5.treesql.ast.expressions.logical.LogicalMultiExpression
import com.e1c.g5.treesql.ast.expressions.logical.LogicalNotExpression
import com.e1c.g5.treesql.ast.expressions.related.ExpressionWithDirection
import com.e1c.g5.treesql.ast.expressions.related.SelectExpressionFragment
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.ast.expressions.value.FieldExpression
import com.e1c.g5.treesql.ast.expressions.value.NameExpression
import com.e1c.g5.treesql.ast.expressions.value.ParameterExpression
import com.e1c.g5.treesql.ast.statements.AsteriskSelectListItem
import com.e1c.g5.treesql.ast.statements.CreateIndexStatement
import com.e1c.g5.treesql.ast.statements.CreateTempTableStatement
import com.e1c.g5.treesql.ast.statements.DeleteStatement
import com.e1c.g5.treesql.ast.statements.DropStatement
import com.e1c.g5.treesql.ast.statements.ExpressionInsertValue
import com.e1c.g5.treesql.ast.statements.ExpressionSelectListItem
import com.e1c.g5.treesql.ast.statements.InsertSelectStatement
import com.e1c.g5.treesql.ast.statements.InsertValuesStatement
import com.e1c.g5.treesql.ast.statements.JoinFromListItem
import com.e1c.g5.treesql.ast.statements.NamedFromListItem
import com.e1c.g5.treesql.ast.statements.SelectStatement
import com.e1c.g5.treesql.ast.statements.SetExpressionsFieldValue
import com.e1c.g5.treesql.ast.statements.SubQueryFromListItem
import com.e1c.g5.treesql.ast.statements.TruncateStatement
import com.e1c.g5.treesql.ast.statements.UnionPart
import com.e1c.g5.treesql.ast.statements.UpdateStatement
import com.e1c.g5.treesql.ast.statements.supplementary.ExpressionFieldDescription
import com.e1c.g5.treesql.ast.statements.supplementary.IdentityFieldDescription
import com.e1c.g5.treesql.ast.statements.supplementary.RegularFieldDescription
import com.e1c.g5.treesql.ast.statements.supplementary.VirtualTableParameter
import com.e1c.g5.treesql.dsl.HostStructureExpression

/**
 * A visitor that does not walk: [visit] dispatches one node, and every visit method not overridden
 * returns [defaultResult]. Subclasses call [visit] on children where they need them.
 */
abstract class QueryNodeVisitorShallowBase<R, P> : IQueryNodeVisitor<R, P> {
    /**
     * The result for every node kind that is not overridden. It receives the param given to visit,
     * so the fallback can depend on the caller's context. It is also what a subclass gets back
     * when it calls visit on a child it did not plan for.
     */
    abstract fun defaultResult(param: P): R

    /**
     * Hands the node to its own accept with this visitor, so the visit method is chosen by the
     * node's runtime type rather than by the static type at the call site. It is open, so a
     * subclass can override it to act around every dispatch, both at the top and on each child the
     * subclass visits.
     */
    open fun visit(node: IQueryNode, param: P): R = node.accept(this, param)

    /**
     * A batch gives the default here: none of the nodes it holds is dispatched unless a subclass
     * overrides this and calls visit on them.
     */
    override fun visitBatch(node: Batch, param: P): R = defaultResult(param)

    /**
     * Function arguments are not reached through this default; an override must visit each one it
     * needs.
     */
    override fun visitFunctionExpression(node: FunctionExpression, param: P): R = defaultResult(param)

    override fun visitCompareExpression(node: CompareExpression, param: P): R = defaultResult(param)

    /**
     * The alternatives of a case are not dispatched from here, so visitCaseAlternative is called
     * only if an override of this method calls visit on them.
     */
    override fun visitCaseExpression(node: CaseExpression, param: P): R = defaultResult(param)

    /**
     * A case alternative is reached only through an explicit visit call, for example one made by
     * an overridden visitCaseExpression.
     */
    override fun visitCaseAlternative(node: CaseExpression.Alternative, param: P): R = defaultResult(param)

    override fun visitStructureExpression(node: StructureExpression, param: P): R = defaultResult(param)

    override fun visitStructureFieldExpression(node: StructureFieldExpression, param: P): R = defaultResult(param)

    /**
     * Operands are not visited; a subclass that folds an arithmetic expression must visit both
     * sides itself.
     */
    override fun visitArithmeticExpression(node: ArithmeticExpression, param: P): R = defaultResult(param)

    override fun visitUnarySignExpression(node: UnarySignExpression, param: P): R = defaultResult(param)

    override fun visitConcatenationExpression(node: ConcatenationExpression, param: P): R = defaultResult(param)

    override fun visitCastExpression(node: CastExpression, param: P): R = defaultResult(param)

    override fun visitIsDistinctFromExpression(node: IsDistinctFromExpression, param: P): R = defaultResult(param)

    override fun visitRemoveTypesExpression(node: RemoveTypesExpression, param: P): R = defaultResult(param)

    override fun visitRestrictedTypesExpression(node: RestrictedTypesExpression, param: P): R = defaultResult(param)

    override fun visitAttributeExpression(node: AttributeExpression, param: P): R = defaultResult(param)

    override fun visitTupleExpression(node: TupleExpression, param: P): R = defaultResult(param)

    /**
     * The aggregated argument is not dispatched from here, so its nodes give no result unless an
     * override visits them.
     */
    override fun visitUnaryAggregateExpression(node: UnaryAggregateExpression, param: P): R = defaultResult(param)

    override fun visitCountAllExpression(node: CountAllExpression, param: P): R = defaultResult(param)

    override fun visitRefsExpression(node: RefsExpression, param: P): R = defaultResult(param)

    override fun visitInListExpression(node: InListExpression, param: P): R = defaultResult(param)

    /**
     * A nested select under this node is reached only if an override visits it; otherwise
     * visitSelectStatement is not called for it.
     */
    override fun visitInSelectExpression(node: InSelectExpression, param: P): R = defaultResult(param)

    override fun visitIsNullExpression(node: IsNullExpression, param: P): R = defaultResult(param)

    override fun visitLikeExpression(node: LikeExpression, param: P): R = defaultResult(param)

    override fun visitMatchesExpression(node: MatchesExpression, param: P): R = defaultResult(param)

    /**
     * Like visitInSelectExpression, the select under an exists check is not entered by this
     * default.
     */
    override fun visitExistsExpression(node: ExistsExpression, param: P): R = defaultResult(param)

    override fun visitBetweenExpression(node: BetweenExpression, param: P): R = defaultResult(param)

    override fun visitColumnNumberExpression(node: ColumnNumberExpression, param: P): R = defaultResult(param)

    override fun visitColumnAliasExpression(node: ColumnAliasExpression, param: P): R = defaultResult(param)

    override fun visitBitwiseAndExpression(node: BitwiseAndExpression, param: P): R = defaultResult(param)

    override fun visitDbConvertExpression(node: DbConvertExpression, param: P): R = defaultResult(param)

    override fun visitDbReplicateExpression(node: DbReplicateExpression, param: P): R = defaultResult(param)

    override fun visitDbArbitraryFunction(node: DbArbitraryFunctionExpression, param: P): R = defaultResult(param)

    override fun visitDbNCharExpression(node: DbNCharExpression, param: P): R = defaultResult(param)

    override fun visitDbJsonbBuildObjectExpression(node: DbJsonbBuildObjectExpression, param: P): R = defaultResult(param)

    override fun visitDbGetJsonbObjectElementExpression(node: DbGetJsonbObjectElementExpression, param: P): R = defaultResult(param)

    /**
     * The nodes under an external expression are not dispatched here; an override decides whether
     * to visit them and with which param.
     */
    override fun visitExternalExpression(node: ExternalExpression, param: P): R = defaultResult(param)

    /**
     * Like visitExternalExpression, no node under this one is visited unless an override does so.
     */
    override fun visitExternalSubExpressionValue(node: ExternalSubExpressionValue, param: P): R = defaultResult(param)

    override fun visitExternalSubExpressionSlice(node: ExternalSubExpressionSlice, param: P): R = defaultResult(param)

    override fun visitComposeExpression(node: ComposeExpression, param: P): R = defaultResult(param)

    override fun visitDbFieldExpression(node: DbFieldExpression, param: P): R = defaultResult(param)

    override fun visitDbArbitraryDmfFunctionExpression(node: DbArbitraryDmfFunctionExpression, param: P): R = defaultResult(param)

    /**
     * Pack components are not dispatched from here, so visitPackComponentDescription runs only
     * when an override visits them.
     */
    override fun visitDbPackExpression(node: DbPackExpression, param: P): R = defaultResult(param)

    override fun visitDbExtractExpression(node: DbExtractExpression, param: P): R = defaultResult(param)

    override fun visitPackComponentDescription(node: PackComponentDescription, param: P): R = defaultResult(param)

    override fun visitDbAssertExpression(node: DbAssertExpression, param: P): R = defaultResult(param)

    override fun visitDbGuardedValueExpression(node: DbGuardedValueExpression, param: P): R = defaultResult(param)

    /**
     * No operand of the multi-operand logical node is visited; an override that combines results
     * must call visit on each.
     */
    override fun visitLogicalMultiExpression(node: LogicalMultiExpression, param: P): R = defaultResult(param)

    override fun visitLogicalNotExpression(node: LogicalNotExpression, param: P): R = defaultResult(param)

    /**
     * The select fragment's contents are left alone; nested results appear only through an
     * override.
     */
    override fun visitSelectExpressionFragment(node: SelectExpressionFragment, param: P): R = defaultResult(param)

    override fun visitExpressionWithDirection(node: ExpressionWithDirection, param: P): R = defaultResult(param)

    override fun visitConstantExpression(node: ConstantExpression, param: P): R = defaultResult(param)

    override fun visitFieldExpression(node: FieldExpression, param: P): R = defaultResult(param)

    override fun visitParameterExpression(node: ParameterExpression, param: P): R = defaultResult(param)

    override fun visitNameExpression(node: NameExpression, param: P): R = defaultResult(param)

    /**
     * This node kind is visited like the tree's own nodes, and it also falls back to defaultResult
     * when not overridden.
     */
    override fun visitHostStructureExpression(node: HostStructureExpression, param: P): R = defaultResult(param)

    /**
     * Nothing inside the select is dispatched, not its lists, conditions or subqueries, unless an
     * override visits them.
     */
    override fun visitSelectStatement(node: SelectStatement, param: P): R = defaultResult(param)

    /**
     * A union part gives the default; its select is visited only from an override.
     */
    override fun visitUnionPart(node: UnionPart, param: P): R = defaultResult(param)

    override fun visitExpressionSelectListItem(node: ExpressionSelectListItem, param: P): R = defaultResult(param)

    override fun visitAsteriskSelectListItem(node: AsteriskSelectListItem, param: P): R = defaultResult(param)

    override fun visitNamedFromListItem(node: NamedFromListItem, param: P): R = defaultResult(param)

    /**
     * The subquery under this from-list item is not entered, so no visitSelectStatement call
     * follows from it by default.
     */
    override fun visitSubQueryFromListItem(node: SubQueryFromListItem, param: P): R = defaultResult(param)

    /**
     * Neither joined side nor the join condition is visited here.
     */
    override fun visitJoinFromListItem(node: JoinFromListItem, param: P): R = defaultResult(param)

    override fun visitInsertValuesStatement(node: InsertValuesStatement, param: P): R = defaultResult(param)

    /**
     * The select feeding the insert is not visited by this default.
     */
    override fun visitInsertSelectStatement(node: InsertSelectStatement, param: P): R = defaultResult(param)

    override fun visitExpressionInsertValue(node: ExpressionInsertValue, param: P): R = defaultResult(param)

    /**
     * Set values and conditions are not visited; visitSetExpressionsFieldValue runs only if an
     * override calls visit on them.
     */
    override fun visitUpdateStatement(node: UpdateStatement, param: P): R = defaultResult(param)

    override fun visitSetExpressionsFieldValue(node: SetExpressionsFieldValue, param: P): R = defaultResult(param)

    override fun visitDeleteStatement(node: DeleteStatement, param: P): R = defaultResult(param)

    /**
     * Field descriptions are not dispatched from here, so the three field-description methods
     * below need an explicit visit call from an override.
     */
    override fun visitCreateTempTableStatement(node: CreateTempTableStatement, param: P): R = defaultResult(param)

    override fun visitCreateIndexStatement(node: CreateIndexStatement, param: P): R = defaultResult(param)

    override fun visitDropStatement(node: DropStatement, param: P): R = defaultResult(param)

    override fun visitTruncateStatement(node: TruncateStatement, param: P): R = defaultResult(param)

    /**
     * Virtual table parameters are visited only when an override of the owning node calls visit on
     * them.
     */
    override fun visitVirtualTableParameter(node: VirtualTableParameter, param: P): R = defaultResult(param)

    override fun visitRegularFieldDescription(node: RegularFieldDescription, param: P): R = defaultResult(param)

    override fun visitIdentityFieldDescription(node: IdentityFieldDescription, param: P): R = defaultResult(param)

    /**
     * The last of the defaults: like the other field descriptions, this one returns defaultResult
     * for the param it was given.
     */
    override fun visitExpressionFieldDescription(node: ExpressionFieldDescription, param: P): R = defaultResult(param)
}
