/*
 * Splits a single query expression node according to a SlotEssence by handing it to a slicer built
 * for that node's concrete type. The class is a visitor that returns an IExpression, with the
 * SlotEssence passed along as the visit parameter. Each override asks the factory for the matching
 * slicer, passes it the shared facade, and returns whatever that slicer's slice produces. The
 * visitor itself never walks into child expressions, so any slicing of operands is left to the
 * per-node slicers. Node types with no override here, and MatchesExpression, end in
 * UnsupportedOperationException.
 */
package com.e1c.g5.treesql.internal.lang.transformation.compound.expressions

import com.e1c.g5.datalayer.mapping.SlotEssence
import com.e1c.g5.treesql.ast.expressions.ArithmeticExpression
import com.e1c.g5.treesql.ast.expressions.CaseExpression
import com.e1c.g5.treesql.ast.expressions.CastExpression
import com.e1c.g5.treesql.ast.expressions.CompareExpression
import com.e1c.g5.treesql.ast.expressions.ConcatenationExpression
import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.IsDistinctFromExpression
import com.e1c.g5.treesql.ast.expressions.RemoveTypesExpression
import com.e1c.g5.treesql.ast.expressions.RestrictedTypesExpression
import com.e1c.g5.treesql.ast.expressions.StructureExpression
import com.e1c.g5.treesql.ast.expressions.StructureFieldExpression
import com.e1c.g5.treesql.ast.expressions.UnarySignExpression
import com.e1c.g5.treesql.ast.expressions.aggregate.CountAllExpression
import com.e1c.g5.treesql.ast.expressions.aggregate.UnaryAggregateExpression
import com.e1c.g5.treesql.ast.expressions.check.ExistsExpression
import com.e1c.g5.treesql.ast.expressions.check.InListExpression
import com.e1c.g5.treesql.ast.expressions.check.InSelectExpression
import com.e1c.g5.treesql.ast.expressions.check.IsNullExpression
import com.e1c.g5.treesql.ast.expressions.check.LikeExpression
import com.e1c.g5.treesql.ast.expressions.check.MatchesExpression
import com.e1c.g5.treesql.ast.expressions.check.RefsExpression
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.ExternalExpression
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.ExternalSubExpressionValue
import com.e1c.g5.treesql.ast.expressions.logical.LogicalMultiExpression
import com.e1c.g5.treesql.ast.expressions.logical.LogicalNotExpression
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.ast.expressions.value.FieldExpression
import com.e1c.g5.treesql.ast.expressions.value.ParameterExpression
import com.e1c.g5.treesql.astprocessing.QueryNodeVisitorShallowBase

/**
 * Both collaborators are fixed at construction and used by every visit. The facade is passed into
 * each factory call, so every per-node slicer works against the same facade instance this visitor
 * was built with.
 */
class ExpressionSlicer(
    private val slicerFactory: IExpressionSlicerFactory,
    private val slicingFacade: IExpressionSlicingFacade
) : QueryNodeVisitorShallowBase<IExpression, SlotEssence>() {

    /**
     * A node type that has no override below ends up here and fails rather than yielding a
     * fallback expression. Adding a new expression type to the AST therefore needs a matching
     * override, or slicing it will throw.
     */
    override fun defaultResult(param: SlotEssence): Nothing {
        throw UnsupportedOperationException()
    }

    /**
     * A slicer is requested from the factory on each visit, not cached in this class. For example,
     * visiting a FieldExpression with essence E calls getFieldExpression(facade), then slice(node,
     * E), and returns that result unchanged.
     */
    override fun visitFieldExpression(node: FieldExpression, param: SlotEssence): IExpression =
        slicerFactory.getFieldExpression(slicingFacade).slice(node, param)

    override fun visitConstantExpression(node: ConstantExpression, param: SlotEssence): IExpression =
        slicerFactory.getConstantExpression(slicingFacade).slice(node, param)

    override fun visitCompareExpression(node: CompareExpression, param: SlotEssence): IExpression =
        slicerFactory.getCompareExpression(slicingFacade).slice(node, param)

    override fun visitFunctionExpression(node: FunctionExpression, param: SlotEssence): IExpression =
        slicerFactory.getFunctionExpression(slicingFacade).slice(node, param)

    override fun visitCastExpression(node: CastExpression, param: SlotEssence): IExpression =
        slicerFactory.getCastExpression(slicingFacade).slice(node, param)

    /**
     * CaseExpression is handed over whole; its branches are not visited here first.
     */
    override fun visitCaseExpression(node: CaseExpression, param: SlotEssence): IExpression =
        slicerFactory.getCaseExpression(slicingFacade).slice(node, param)

    // aggregate
    override fun visitUnaryAggregateExpression(node: UnaryAggregateExpression, param: SlotEssence): IExpression =
        slicerFactory.getUnaryAggregateExpression(slicingFacade).slice(node, param)

    /**
     * The two aggregate shapes use separate slicers, so a change to aggregate slicing has to be
     * made in both of them.
     */
    override fun visitCountAllExpression(node: CountAllExpression, param: SlotEssence): IExpression =
        slicerFactory.getCountAllExpression(slicingFacade).slice(node, param)

    // arithmetic
    override fun visitUnarySignExpression(node: UnarySignExpression, param: SlotEssence): IExpression =
        slicerFactory.getUnarySignExpression(slicingFacade).slice(node, param)

    // logical
    override fun visitLogicalMultiExpression(node: LogicalMultiExpression, param: SlotEssence): IExpression =
        slicerFactory.getLogicalMultiExpression(slicingFacade).slice(node, param)

    /**
     * Logical negation has its own slicer rather than being folded into the LogicalMultiExpression
     * path above.
     */
    override fun visitLogicalNotExpression(node: LogicalNotExpression, param: SlotEssence): IExpression =
        slicerFactory.getLogicalNotExpression(slicingFacade).slice(node, param)

    override fun visitExistsExpression(node: ExistsExpression, param: SlotEssence): IExpression =
        slicerFactory.getExistsExpression(slicingFacade).slice(node, param)

    /**
     * Binary arithmetic is dispatched here, apart from the unary sign case under the arithmetic
     * heading.
     */
    override fun visitArithmeticExpression(node: ArithmeticExpression, param: SlotEssence): IExpression =
        slicerFactory.getArithmeticExpression(slicingFacade).slice(node, param)

    override fun visitConcatenationExpression(node: ConcatenationExpression, param: SlotEssence): IExpression =
        slicerFactory.getConcatenationExpression(slicingFacade).slice(node, param)

    override fun visitIsNullExpression(node: IsNullExpression, param: SlotEssence): IExpression =
        slicerFactory.getIsNullExpression(slicingFacade).slice(node, param)

    override fun visitRefsExpression(node: RefsExpression, param: SlotEssence): IExpression =
        slicerFactory.getRefsExpression(slicingFacade).slice(node, param)

    // check
    override fun visitInListExpression(node: InListExpression, param: SlotEssence): IExpression =
        slicerFactory.getInList(slicingFacade).slice(node, param)

    /**
     * Factory getters for the check group drop the Expression suffix, so getInSelect is the
     * counterpart of visitInSelectExpression.
     */
    override fun visitInSelectExpression(node: InSelectExpression, param: SlotEssence): IExpression =
        slicerFactory.getInSelect(slicingFacade).slice(node, param)

    override fun visitLikeExpression(node: LikeExpression, param: SlotEssence): IExpression =
        slicerFactory.getLike(slicingFacade).slice(node, param)

    /**
     * MatchesExpression is rejected explicitly with the same exception as defaultResult. The
     * Nothing return type means this call never hands back a value, so a caller slicing a tree
     * that contains such a node gets an exception.
     */
    override fun visitMatchesExpression(node: MatchesExpression, param: SlotEssence): Nothing {
        throw UnsupportedOperationException()
    }

    /**
     * The external expression and its sub-expression value below get separate slicers, each from
     * its own factory getter.
     */
    override fun visitExternalExpression(node: ExternalExpression, param: SlotEssence): IExpression =
        slicerFactory.getExternal(slicingFacade).slice(node, param)

    override fun visitExternalSubExpressionValue(node: ExternalSubExpressionValue, param: SlotEssence): IExpression =
        slicerFactory.getExternalSubExpression(slicingFacade).slice(node, param)

    /**
     * A structure and a field taken from a structure are sliced by two different slicers, the next
     * override covering the field case.
     */
    override fun visitStructureExpression(node: StructureExpression, param: SlotEssence): IExpression =
        slicerFactory.getStructure(slicingFacade).slice(node, param)

    override fun visitStructureFieldExpression(node: StructureFieldExpression, param: SlotEssence): IExpression =
        slicerFactory.getStructureField(slicingFacade).slice(node, param)

    override fun visitIsDistinctFromExpression(node: IsDistinctFromExpression, param: SlotEssence): IExpression =
        slicerFactory.getIsDistinctFrom(slicingFacade).slice(node, param)

    /**
     * Parameters go through their own slicer rather than the constant path, even though both are
     * value nodes.
     */
    override fun visitParameterExpression(node: ParameterExpression, param: SlotEssence): IExpression =
        slicerFactory.getParameter(slicingFacade).slice(node, param)

    override fun visitRestrictedTypesExpression(node: RestrictedTypesExpression, param: SlotEssence): IExpression =
        slicerFactory.getRestrictedTypes(slicingFacade).slice(node, param)

    /**
     * RemoveTypesExpression has its own slicer, separate from the RestrictedTypesExpression one
     * just above.
     */
    override fun visitRemoveTypesExpression(node: RemoveTypesExpression, param: SlotEssence): IExpression =
        slicerFactory.getRemoveTypes(slicingFacade).slice(node, param)
}
