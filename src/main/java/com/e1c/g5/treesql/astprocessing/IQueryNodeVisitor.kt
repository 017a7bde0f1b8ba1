/*
 * Declares one method per node class, so a pass over the query tree can act on each kind of node
 * without casting. A node's accept, as in the field description nodes, calls the matching method
 * with itself and the caller's param and returns that method's result. P carries whatever context
 * an implementation passes down, and R whatever it builds up; neither is constrained. None of the
 * methods has a default body, so adding one forces every implementation to change.
 */
package com.e1c.g5.treesql.astprocessing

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
 * One method per concrete node class; a node's [accept][com.e1c.g5.treesql.ast.IQueryNode.accept] calls
 * its own. Subclasses of [FunctionExpression] go to [visitFunctionExpression].
 */
interface IQueryNodeVisitor<R, P> {
    /**
     * The methods keep the order of ALL_NODE_DESCRIPTIONS, with Batch first in both. This makes it
     * easier to see that a newly added node class has both a description entry and a method here.
     */
    fun visitBatch(node: Batch, param: P): R

    /**
     * The function classes from lang.functions listed in ALL_NODE_DESCRIPTIONS have no method of
     * their own in this interface. Per the contract above, they arrive here, and an implementation
     * needing the concrete function must check the node's class itself.
     */
    fun visitFunctionExpression(node: FunctionExpression, param: P): R

    fun visitCompareExpression(node: CompareExpression, param: P): R

    fun visitCaseExpression(node: CaseExpression, param: P): R

    /**
     * Takes the nested CaseExpression.Alternative, which is a node in its own right, so a visitor
     * handles each alternative apart from the CaseExpression that declares the class.
     */
    fun visitCaseAlternative(node: CaseExpression.Alternative, param: P): R

    fun visitStructureExpression(node: StructureExpression, param: P): R

    fun visitStructureFieldExpression(node: StructureFieldExpression, param: P): R

    fun visitArithmeticExpression(node: ArithmeticExpression, param: P): R

    fun visitUnarySignExpression(node: UnarySignExpression, param: P): R

    fun visitConcatenationExpression(node: ConcatenationExpression, param: P): R

    fun visitCastExpression(node: CastExpression, param: P): R

    fun visitIsDistinctFromExpression(node: IsDistinctFromExpression, param: P): R

    fun visitRemoveTypesExpression(node: RemoveTypesExpression, param: P): R

    fun visitRestrictedTypesExpression(node: RestrictedTypesExpression, param: P): R

    fun visitAttributeExpression(node: AttributeExpression, param: P): R

    fun visitTupleExpression(node: TupleExpression, param: P): R

    fun visitUnaryAggregateExpression(node: UnaryAggregateExpression, param: P): R

    fun visitCountAllExpression(node: CountAllExpression, param: P): R

    fun visitRefsExpression(node: RefsExpression, param: P): R

    fun visitInListExpression(node: InListExpression, param: P): R

    fun visitInSelectExpression(node: InSelectExpression, param: P): R

    fun visitIsNullExpression(node: IsNullExpression, param: P): R

    fun visitLikeExpression(node: LikeExpression, param: P): R

    fun visitMatchesExpression(node: MatchesExpression, param: P): R

    fun visitExistsExpression(node: ExistsExpression, param: P): R

    fun visitBetweenExpression(node: BetweenExpression, param: P): R

    fun visitColumnNumberExpression(node: ColumnNumberExpression, param: P): R

    fun visitColumnAliasExpression(node: ColumnAliasExpression, param: P): R

    fun visitBitwiseAndExpression(node: BitwiseAndExpression, param: P): R

    fun visitDbConvertExpression(node: DbConvertExpression, param: P): R

    fun visitDbReplicateExpression(node: DbReplicateExpression, param: P): R

    /**
     * Unlike its neighbours, this name omits the Expression suffix. Implementations must override
     * it under this exact name.
     */
    fun visitDbArbitraryFunction(node: DbArbitraryFunctionExpression, param: P): R

    /**
     * This and the next two methods take nodes from the mssql and pg packages. Each visitor must
     * still implement them, even one that only ever meets a single database's nodes.
     */
    fun visitDbNCharExpression(node: DbNCharExpression, param: P): R

    fun visitDbJsonbBuildObjectExpression(node: DbJsonbBuildObjectExpression, param: P): R

    fun visitDbGetJsonbObjectElementExpression(node: DbGetJsonbObjectElementExpression, param: P): R

    /**
     * From here to visitDbGuardedValueExpression the nodes come from the synthetic package. They
     * still need a method each, because accept dispatches on the concrete class.
     */
    fun visitExternalExpression(node: ExternalExpression, param: P): R

    fun visitExternalSubExpressionValue(node: ExternalSubExpressionValue, param: P): R

    fun visitExternalSubExpressionSlice(node: ExternalSubExpressionSlice, param: P): R

    fun visitComposeExpression(node: ComposeExpression, param: P): R

    fun visitDbFieldExpression(node: DbFieldExpression, param: P): R

    fun visitDbArbitraryDmfFunctionExpression(node: DbArbitraryDmfFunctionExpression, param: P): R

    fun visitDbPackExpression(node: DbPackExpression, param: P): R

    fun visitDbExtractExpression(node: DbExtractExpression, param: P): R

    /**
     * Despite its name, PackComponentDescription is a node visited like any expression, not a
     * QueryNodeDescriptionBase companion.
     */
    fun visitPackComponentDescription(node: PackComponentDescription, param: P): R

    fun visitDbAssertExpression(node: DbAssertExpression, param: P): R

    fun visitDbGuardedValueExpression(node: DbGuardedValueExpression, param: P): R

    fun visitLogicalMultiExpression(node: LogicalMultiExpression, param: P): R

    fun visitLogicalNotExpression(node: LogicalNotExpression, param: P): R

    fun visitSelectExpressionFragment(node: SelectExpressionFragment, param: P): R

    fun visitExpressionWithDirection(node: ExpressionWithDirection, param: P): R

    fun visitConstantExpression(node: ConstantExpression, param: P): R

    fun visitFieldExpression(node: FieldExpression, param: P): R

    fun visitParameterExpression(node: ParameterExpression, param: P): R

    fun visitNameExpression(node: NameExpression, param: P): R

    /**
     * The only node class here that comes from the dsl package rather than ast, so changes to that
     * package can affect every visitor.
     */
    fun visitHostStructureExpression(node: HostStructureExpression, param: P): R

    fun visitSelectStatement(node: SelectStatement, param: P): R

    /**
     * Gets its own method, separate from visitSelectStatement, so a visitor can treat each part of
     * a union as its own node.
     */
    fun visitUnionPart(node: UnionPart, param: P): R

    fun visitExpressionSelectListItem(node: ExpressionSelectListItem, param: P): R

    fun visitAsteriskSelectListItem(node: AsteriskSelectListItem, param: P): R

    fun visitNamedFromListItem(node: NamedFromListItem, param: P): R

    fun visitSubQueryFromListItem(node: SubQueryFromListItem, param: P): R

    fun visitJoinFromListItem(node: JoinFromListItem, param: P): R

    fun visitInsertValuesStatement(node: InsertValuesStatement, param: P): R

    fun visitInsertSelectStatement(node: InsertSelectStatement, param: P): R

    fun visitExpressionInsertValue(node: ExpressionInsertValue, param: P): R

    fun visitUpdateStatement(node: UpdateStatement, param: P): R

    fun visitSetExpressionsFieldValue(node: SetExpressionsFieldValue, param: P): R

    fun visitDeleteStatement(node: DeleteStatement, param: P): R

    fun visitCreateTempTableStatement(node: CreateTempTableStatement, param: P): R

    fun visitCreateIndexStatement(node: CreateIndexStatement, param: P): R

    fun visitDropStatement(node: DropStatement, param: P): R

    fun visitTruncateStatement(node: TruncateStatement, param: P): R

    /**
     * node.value is null for a parameter skipped in the call, and node.declaration may be unset.
     * Implementations have to allow both.
     */
    fun visitVirtualTableParameter(node: VirtualTableParameter, param: P): R

    /**
     * node.defaultValue is null when no DEFAULT was written. node.typeDescriptions is the node's
     * own list copy, compared ignoring positions.
     */
    fun visitRegularFieldDescription(node: RegularFieldDescription, param: P): R

    /**
     * The node carries only its name, with no child expression to visit.
     */
    fun visitIdentityFieldDescription(node: IdentityFieldDescription, param: P): R

    /**
     * node.expression is never null here, unlike a regular field's default value.
     */
    fun visitExpressionFieldDescription(node: ExpressionFieldDescription, param: P): R
}
