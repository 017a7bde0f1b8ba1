/*
 * Builds one expression slicer for each expression node kind that IExpressionSlicerFactory
 * exposes. Each getter constructs a new slicer on every call, passing the caller's
 * IExpressionSlicingFacade unchanged, so the factory keeps no per-call state of its own. Services
 * injected once through the constructor are spread across the getters, with each slicer receiving
 * only the calculators, containers and providers it takes. The same parameter and sub-expression
 * container instances are handed to several slicers, so those slicers share whatever those
 * containers hold.
 */
package com.e1c.g5.treesql.internal.lang.transformation.compound.expressions

import com.e1c.g5.datalayer.mapping.IDbTypeRegistry
import com.e1c.g5.datalayer.mapping.typemapping.ITypesMapping
import com.e1c.g5.datalayer.mapping.typemapping.IValueDbConverterProvider
import com.e1c.g5.datalayer.typemirrors.spi.ITypeMirrorRegistry
import com.e1c.g5.datalayer.views.IViewProvider
import com.e1c.g5.treesql.DerivativeParameterContainer
import com.e1c.g5.treesql.ExternalSubExpressionsContainer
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
import com.e1c.g5.treesql.customsource.IExternalConnectionsManagerBase
import com.e1c.g5.treesql.internal.lang.transformation.compound.expressions.aggregate.CountAllExpressionSlicer
import com.e1c.g5.treesql.internal.lang.transformation.compound.expressions.check.ExistsExpressionSlicer
import com.e1c.g5.treesql.internal.lang.transformation.compound.expressions.check.InListExpressionSlicer
import com.e1c.g5.treesql.internal.lang.transformation.compound.expressions.check.InSelectExpressionSlicer
import com.e1c.g5.treesql.internal.lang.transformation.compound.expressions.check.IsNullExpressionSlicer
import com.e1c.g5.treesql.internal.lang.transformation.compound.expressions.check.LikeExpressionSlicer
import com.e1c.g5.treesql.internal.lang.transformation.compound.expressions.check.RefsExpressionSlicer
import com.e1c.g5.treesql.internal.lang.transformation.compound.expressions.logical.LogicalMultiExpressionSlicer
import com.e1c.g5.treesql.internal.lang.transformation.compound.expressions.logical.LogicalNotExpressionSlicer
import com.e1c.g5.treesql.internal.lang.transformation.compound.expressions.value.ConstantExpressionSlicer
import com.e1c.g5.treesql.internal.lang.transformation.compound.expressions.value.FieldExpressionSlicer
import com.e1c.g5.treesql.internal.lang.transformation.compound.expressions.value.ParameterExpressionSlicer
import com.e1c.g5.treesql.internal.lang.transformation.context.linking.FieldLinker
import com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation.ITypeCalculator
import com.e1c.g5.treesql.lang.parameters.ParameterMetaContainer
import com.e1c.g5rt.types.IG5Type
import org.threeten.bp.DayOfWeek

/**
 * Both calculator arguments have the same type, ITypeCalculator, so swapping domainTypeCalculator
 * and dbTypeCalculator at a construction site still compiles; the getters below pass one or both
 * by position. The suppression silences the long-parameter-list lint warning for this
 * thirteen-argument constructor.
 */
@Suppress("LongParameterList")
abstract class ExpressionSlicerFactoryBase(
    protected val typesMapping: ITypesMapping,
    protected val typeMirrorRegistry: ITypeMirrorRegistry<IG5Type>,
    protected val externalConnectionsManager: IExternalConnectionsManagerBase,
    protected val dbTypeRegistry: IDbTypeRegistry,
    protected val viewProvider: IViewProvider,
    protected val converterProvider: IValueDbConverterProvider,
    protected val domainTypeCalculator: ITypeCalculator,
    protected val dbTypeCalculator: ITypeCalculator,
    protected val fieldLinker: FieldLinker,
    protected val externalSubExpressionsContainer: ExternalSubExpressionsContainer,
    protected val parameterContainer: ParameterMetaContainer,
    protected val derivativeParameterContainer: DerivativeParameterContainer,
    protected val beginOfWeek: DayOfWeek,
) : IExpressionSlicerFactory {

    /**
     * Field slicing takes the external connections manager and the field linker along with the
     * domain-level calculator; no database-level calculator is passed here.
     */
    override fun getFieldExpression(slicingFacade: IExpressionSlicingFacade): ISingleExpressionSlicer<FieldExpression> =
        FieldExpressionSlicer(externalConnectionsManager, domainTypeCalculator, fieldLinker, slicingFacade)

    /**
     * Constant slicing is the only slicer here that receives converterProvider, and it takes both
     * calculators, domain first and database second.
     */
    override fun getConstantExpression(slicingFacade: IExpressionSlicingFacade): ISingleExpressionSlicer<ConstantExpression> =
        ConstantExpressionSlicer(converterProvider, domainTypeCalculator, dbTypeCalculator, slicingFacade)

    /**
     * Comparison takes both calculators. Because every getter builds a new instance, two
     * comparisons sliced through separate calls never share a slicer object.
     */
    override fun getCompareExpression(slicingFacade: IExpressionSlicingFacade): ISingleExpressionSlicer<CompareExpression> =
        CompareExpressionSlicer(domainTypeCalculator, dbTypeCalculator, slicingFacade)

    /**
     * Function slicing is the only consumer of beginOfWeek, which is passed last, after the
     * facade. It shares the same externalSubExpressionsContainer instance with
     * getExternalSubExpression and the same derivativeParameterContainer instance with
     * getParameter.
     */
    override fun getFunctionExpression(slicingFacade: IExpressionSlicingFacade): ISingleExpressionSlicer<FunctionExpression> =
        G5FunctionExpressionSlicer(
            externalConnectionsManager, domainTypeCalculator, dbTypeCalculator,
            externalSubExpressionsContainer, derivativeParameterContainer, slicingFacade, beginOfWeek
        )

    /**
     * Cast slicing takes only the domain-level calculator.
     */
    override fun getCastExpression(slicingFacade: IExpressionSlicingFacade): ISingleExpressionSlicer<CastExpression> =
        CastExpressionSlicer(domainTypeCalculator, slicingFacade)

    /**
     * Case slicing also takes only the domain-level calculator, matching getCastExpression.
     */
    override fun getCaseExpression(slicingFacade: IExpressionSlicingFacade): ISingleExpressionSlicer<CaseExpression> =
        CaseExpressionSlicer(domainTypeCalculator, slicingFacade)

    /**
     * Count-all slicing needs nothing beyond the facade. The same holds for unary sign, exists,
     * is-null, like, restricted-types and remove-types.
     */
    override fun getCountAllExpression(slicingFacade: IExpressionSlicingFacade): ISingleExpressionSlicer<CountAllExpression> =
        CountAllExpressionSlicer(slicingFacade)

    override fun getUnarySignExpression(slicingFacade: IExpressionSlicingFacade): ISingleExpressionSlicer<UnarySignExpression> =
        UnarySignExpressionSlicer(slicingFacade)

    /**
     * Logical multi-operand expressions use the domain-level calculator, while
     * getLogicalNotExpression below uses the database-level one. Changing the calculator for one
     * does not imply changing it for the other.
     */
    override fun getLogicalMultiExpression(slicingFacade: IExpressionSlicingFacade): ISingleExpressionSlicer<LogicalMultiExpression> =
        LogicalMultiExpressionSlicer(domainTypeCalculator, slicingFacade)

    /**
     * Logical NOT takes the database-level calculator rather than the domain-level one used for
     * multi-operand logic.
     */
    override fun getLogicalNotExpression(slicingFacade: IExpressionSlicingFacade): ISingleExpressionSlicer<LogicalNotExpression> =
        LogicalNotExpressionSlicer(dbTypeCalculator, slicingFacade)

    override fun getExistsExpression(slicingFacade: IExpressionSlicingFacade): ISingleExpressionSlicer<ExistsExpression> =
        ExistsExpressionSlicer(slicingFacade)

    /**
     * Arithmetic slicing takes only the database-level calculator.
     */
    override fun getArithmeticExpression(slicingFacade: IExpressionSlicingFacade): ISingleExpressionSlicer<ArithmeticExpression> =
        ArithmeticExpressionSlicer(dbTypeCalculator, slicingFacade)

    /**
     * Concatenation slicing takes only the database-level calculator, the same as arithmetic.
     */
    override fun getConcatenationExpression(slicingFacade: IExpressionSlicingFacade): ISingleExpressionSlicer<ConcatenationExpression> =
        ConcatenationExpressionSlicer(dbTypeCalculator, slicingFacade)

    override fun getIsNullExpression(slicingFacade: IExpressionSlicingFacade): ISingleExpressionSlicer<IsNullExpression> =
        IsNullExpressionSlicer(slicingFacade)

    /**
     * Refs slicing is the only slicer given viewProvider, and it is paired with the database-level
     * calculator.
     */
    override fun getRefsExpression(slicingFacade: IExpressionSlicingFacade): ISingleExpressionSlicer<RefsExpression> =
        RefsExpressionSlicer(viewProvider, dbTypeCalculator, slicingFacade)

    /**
     * In-list slicing takes both calculators plus parameterContainer, the same container instance
     * that getParameter passes to parameter slicing.
     */
    override fun getInList(slicingFacade: IExpressionSlicingFacade): ISingleExpressionSlicer<InListExpression> =
        InListExpressionSlicer(domainTypeCalculator, dbTypeCalculator, parameterContainer, slicingFacade)

    /**
     * In-select slicing takes both calculators but, unlike in-list, no parameter container.
     */
    override fun getInSelect(slicingFacade: IExpressionSlicingFacade): ISingleExpressionSlicer<InSelectExpression> =
        InSelectExpressionSlicer(domainTypeCalculator, dbTypeCalculator, slicingFacade)

    override fun getLike(slicingFacade: IExpressionSlicingFacade): ISingleExpressionSlicer<LikeExpression> =
        LikeExpressionSlicer(slicingFacade)

    /**
     * External expressions get the connections manager but not the sub-expression container. That
     * container goes to getExternalSubExpression and getFunctionExpression.
     */
    override fun getExternal(slicingFacade: IExpressionSlicingFacade): ISingleExpressionSlicer<ExternalExpression> =
        ExternalExpressionSlicer(externalConnectionsManager, slicingFacade)

    /**
     * Only the container's parameters property is passed, and it is read at the moment this getter
     * runs. A slicer built earlier keeps the object the property returned at that earlier call.
     */
    override fun getExternalSubExpression(slicingFacade: IExpressionSlicingFacade): ISingleExpressionSlicer<ExternalSubExpressionValue> =
        ExternalSubExpressionValueSlicer(externalSubExpressionsContainer.parameters, slicingFacade)

    /**
     * Structure slicing takes only the database-level calculator.
     */
    override fun getStructure(slicingFacade: IExpressionSlicingFacade): ISingleExpressionSlicer<StructureExpression> =
        StructureExpressionSlicer(dbTypeCalculator, slicingFacade)

    /**
     * Unlike every other getter, this constructor takes the facade first and the calculator
     * second, so the argument order must be kept when editing this call.
     */
    override fun getStructureField(slicingFacade: IExpressionSlicingFacade): ISingleExpressionSlicer<StructureFieldExpression> =
        StructureFieldExpressionSlicer(slicingFacade, domainTypeCalculator)

    /**
     * Is-distinct-from slicing takes only the domain-level calculator.
     */
    override fun getIsDistinctFrom(slicingFacade: IExpressionSlicingFacade): ISingleExpressionSlicer<IsDistinctFromExpression> =
        IsDistinctFromExpressionSlicer(domainTypeCalculator, slicingFacade)

    /**
     * Parameter slicing receives both parameterContainer and derivativeParameterContainer. It
     * shares the first with in-list slicing and the second with function slicing.
     */
    override fun getParameter(slicingFacade: IExpressionSlicingFacade): ISingleExpressionSlicer<ParameterExpression> =
        ParameterExpressionSlicer(domainTypeCalculator, parameterContainer, derivativeParameterContainer, slicingFacade)

    /**
     * Restricted-types and remove-types slicers below receive only the facade.
     */
    override fun getRestrictedTypes(slicingFacade: IExpressionSlicingFacade): ISingleExpressionSlicer<RestrictedTypesExpression> =
        RestrictedTypesExpressionSlicer(slicingFacade)

    override fun getRemoveTypes(slicingFacade: IExpressionSlicingFacade): ISingleExpressionSlicer<RemoveTypesExpression> =
        RemoveTypesExpressionSlicer(slicingFacade)
}
