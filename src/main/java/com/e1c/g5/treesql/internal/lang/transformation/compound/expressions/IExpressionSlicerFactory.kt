/*
 * Declares the factory that supplies a slicer for each expression node kind, plus the type id
 * generator. A slicer turns its node into the database expression for one slot and essence. Every
 * getter takes the facade, so the returned object can call back into it for child expressions,
 * type ids, registered names and type system switches. ExpressionSlicingFacade asks for the type
 * id generator afresh on each generateTypeIdExpression call.
 */
package com.e1c.g5.treesql.internal.lang.transformation.compound.expressions

import com.e1c.g5.treesql.ast.expressions.ArithmeticExpression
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
import com.e1c.g5.treesql.ast.expressions.UnarySignExpression
import com.e1c.g5.treesql.ast.expressions.aggregate.CountAllExpression
import com.e1c.g5.treesql.ast.expressions.aggregate.UnaryAggregateExpression
import com.e1c.g5.treesql.ast.expressions.check.ExistsExpression
import com.e1c.g5.treesql.ast.expressions.check.InListExpression
import com.e1c.g5.treesql.ast.expressions.check.InSelectExpression
import com.e1c.g5.treesql.ast.expressions.check.IsNullExpression
import com.e1c.g5.treesql.ast.expressions.check.LikeExpression
import com.e1c.g5.treesql.ast.expressions.check.RefsExpression
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.ExternalExpression
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.ExternalSubExpressionValue
import com.e1c.g5.treesql.ast.expressions.logical.LogicalMultiExpression
import com.e1c.g5.treesql.ast.expressions.logical.LogicalNotExpression
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.ast.expressions.value.FieldExpression
import com.e1c.g5.treesql.ast.expressions.value.ParameterExpression

interface IExpressionSlicerFactory {
    /**
     * The facade's getSelectColumnFieldMapping is keyed by the identity hash of the select. It
     * throws until that select has been sliced, so a field that reads a subquery column can be
     * resolved only after the subquery is sliced.
     */
    fun getFieldExpression(slicingFacade: IExpressionSlicingFacade): ISingleExpressionSlicer<FieldExpression>
    fun getConstantExpression(slicingFacade: IExpressionSlicingFacade): ISingleExpressionSlicer<ConstantExpression>
    fun getCompareExpression(slicingFacade: IExpressionSlicingFacade): ISingleExpressionSlicer<CompareExpression>
    fun getFunctionExpression(slicingFacade: IExpressionSlicingFacade): ISingleExpressionSlicer<FunctionExpression>
    fun getCastExpression(slicingFacade: IExpressionSlicingFacade): ISingleExpressionSlicer<CastExpression>
    fun getCaseExpression(slicingFacade: IExpressionSlicingFacade): ISingleExpressionSlicer<CaseExpression>
    fun getUnaryAggregateExpression(slicingFacade: IExpressionSlicingFacade): ISingleExpressionSlicer<UnaryAggregateExpression>
    fun getCountAllExpression(slicingFacade: IExpressionSlicingFacade): ISingleExpressionSlicer<CountAllExpression>
    fun getUnarySignExpression(slicingFacade: IExpressionSlicingFacade): ISingleExpressionSlicer<UnarySignExpression>
    fun getLogicalMultiExpression(slicingFacade: IExpressionSlicingFacade): ISingleExpressionSlicer<LogicalMultiExpression>
    fun getLogicalNotExpression(slicingFacade: IExpressionSlicingFacade): ISingleExpressionSlicer<LogicalNotExpression>
    fun getExistsExpression(slicingFacade: IExpressionSlicingFacade): ISingleExpressionSlicer<ExistsExpression>
    fun getArithmeticExpression(slicingFacade: IExpressionSlicingFacade): ISingleExpressionSlicer<ArithmeticExpression>
    fun getConcatenationExpression(slicingFacade: IExpressionSlicingFacade): ISingleExpressionSlicer<ConcatenationExpression>
    fun getIsNullExpression(slicingFacade: IExpressionSlicingFacade): ISingleExpressionSlicer<IsNullExpression>
    fun getRefsExpression(slicingFacade: IExpressionSlicingFacade): ISingleExpressionSlicer<RefsExpression>
    fun getInList(slicingFacade: IExpressionSlicingFacade): ISingleExpressionSlicer<InListExpression>
    /**
     * A nested select can be handed back through the facade's sliceSelect, which delegates to the
     * statement slicer.
     */
    fun getInSelect(slicingFacade: IExpressionSlicingFacade): ISingleExpressionSlicer<InSelectExpression>
    fun getLike(slicingFacade: IExpressionSlicingFacade): ISingleExpressionSlicer<LikeExpression>
    /**
     * ExternalExpressionSlicer has this signature: it checks and pushes connection ids on both
     * contexts of the facade around the connection's own slicer.
     */
    fun getExternal(slicingFacade: IExpressionSlicingFacade): ISingleExpressionSlicer<ExternalExpression>
    /**
     * ExternalSubExpressionValueSlicer has this signature: it needs the sub-expression map and
     * gets names from getSlicedExternalSubExpressionName.
     */
    fun getExternalSubExpression(slicingFacade: IExpressionSlicingFacade): ISingleExpressionSlicer<ExternalSubExpressionValue>
    fun getStructure(slicingFacade: IExpressionSlicingFacade): ISingleExpressionSlicer<StructureExpression>
    fun getStructureField(slicingFacade: IExpressionSlicingFacade): ISingleExpressionSlicer<StructureFieldExpression>
    fun getIsDistinctFrom(slicingFacade: IExpressionSlicingFacade): ISingleExpressionSlicer<IsDistinctFromExpression>
    /**
     * The facade names parameter slices through getSlicedParameterName. A scalar slot and essence
     * gets the slot-essence postfix, a list parameter gets one name ending in _L, an equal slice
     * reuses its first name, and a taken name gets a number from 2 up.
     */
    fun getParameter(slicingFacade: IExpressionSlicingFacade): ISingleExpressionSlicer<ParameterExpression>
    fun getRestrictedTypes(slicingFacade: IExpressionSlicingFacade): ISingleExpressionSlicer<RestrictedTypesExpression>
    fun getRemoveTypes(slicingFacade: IExpressionSlicingFacade): ISingleExpressionSlicer<RemoveTypesExpression>
    /**
     * Unlike the other getters, this returns a generator, not an ISingleExpressionSlicer.
     * sliceOrGenValueExpression uses it for the type id of slot 0 when the expression's type lacks
     * the target column, and sliceExpressionType uses it with the type essence.
     */
    fun getTypeIdExpressionGenerator(slicingFacade: IExpressionSlicingFacade): ITypeIdExpressionGenerator
}
