/*
 * Expands an ORDER BY list into the concrete expressions that carry out automatic ordering. Each
 * order expression whose type includes reference types is replaced by the default ordering fields
 * of the referenced views. When several types share a position, those fields are combined under
 * CASE over a REFS check. A caller passes either a whole batch or a single select. For a batch,
 * temp tables are registered in a shared view provider while its statements are walked. Both
 * routes go through prepareOrder, which plants the order expressions as leading select columns,
 * runs the facility's initial transformation and reads them back with a type calculator.
 * getAutoOrderExpressions then expands each one per union part.
 */
package com.e1c.g5.treesql.cursor

import com.e1c.g5.datalayer.mapping.IDbTypeRegistry
import com.e1c.g5.datalayer.mapping.typemapping.ITypesMapping
import com.e1c.g5.datalayer.misc.DO_SLOW_CHECK
import com.e1c.g5.datalayer.misc.OwnerContext
import com.e1c.g5.datalayer.typemirrors.BaseValueConverter
import com.e1c.g5.datalayer.typemirrors.IReferenceTypeMirror
import com.e1c.g5.datalayer.typemirrors.spi.ITypeMirrorRegistry
import com.e1c.g5.datalayer.types.misc.ns.UserNamespaceContext
import com.e1c.g5.datalayer.views.IReferenceView
import com.e1c.g5.datalayer.views.IViewProvider
import com.e1c.g5.datalayer.views.IViewSortInfo
import com.e1c.g5.treesql.DerivativeParameterContainer
import com.e1c.g5.treesql.ExternalSubExpressionsContainer
import com.e1c.g5.treesql.FakeParameterCachingBoundContainer
import com.e1c.g5.treesql.FakeValueValidatorBindingContainer
import com.e1c.g5.treesql.ast.Batch
import com.e1c.g5.treesql.ast.expressions.AttributeExpression
import com.e1c.g5.treesql.ast.expressions.CaseExpression
import com.e1c.g5.treesql.ast.expressions.CastExpression
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.check.RefsExpression
import com.e1c.g5.treesql.ast.expressions.column.ColumnNumberExpression
import com.e1c.g5.treesql.ast.expressions.related.ExpressionWithDirection
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.ast.statements.CreateTempTableStatement
import com.e1c.g5.treesql.ast.statements.DropStatement
import com.e1c.g5.treesql.ast.statements.ExpressionSelectListItem
import com.e1c.g5.treesql.ast.statements.IStatement
import com.e1c.g5.treesql.ast.statements.SelectStatement
import com.e1c.g5.treesql.customsource.IExternalConnectionsManagerBase
import com.e1c.g5.treesql.internal.lang.functions.IFunctionRegistry
import com.e1c.g5.treesql.internal.lang.schema.IFieldExpressionProvider
import com.e1c.g5.treesql.internal.lang.transformation.DumbTempTablesViewProvider
import com.e1c.g5.treesql.internal.lang.transformation.compound.ITypeSystemContext
import com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation.ITypeCalculator
import com.e1c.g5.treesql.lang.TreeSqlDomainFacility
import com.e1c.g5.treesql.lang.execution.IAccessControl
import com.e1c.g5.treesql.lang.parameters.ParameterMetaContainer
import com.e1c.g5.treesql.text.QueryStringBuilder
import com.e1c.g5.treesql.text.TextGenerator
import com.e1c.g5.treesql.virtualview.IVirtualViewProcessingProvider
import com.e1c.g5rt.types.IG5Type
import com.e1c.g5rt.utils.common.LangAlias

import java.text.Collator
import java.util.IdentityHashMap
import java.util.TreeMap

import kotlin.math.max

import org.threeten.bp.DayOfWeek

/**
 * Holds one TreeSqlDomainFacility and one temp-table-aware view provider for its whole life, so
 * calls on one instance share that view state. The batch entry point clears it again before
 * returning.
 */
internal class AutoOrderProcessor(
        collator: Collator,
        typesMapping: ITypesMapping,
        typeMirrorRegistry: ITypeMirrorRegistry<IG5Type>,
        externalConnectionsManager: IExternalConnectionsManagerBase,
        dbTypeRegistry: IDbTypeRegistry,
        baseValueConverter: BaseValueConverter<IG5Type>,
        baseViewProvider: IViewProvider,
        virtualViewProcessingProvider: IVirtualViewProcessingProvider,
        accessControl: IAccessControl,
        langAlias: LangAlias,
        supportEngineerMode: Boolean,
        fieldExpressionProvider: IFieldExpressionProvider,
        functionRegistry: IFunctionRegistry,
        textGeneratorFactory: (QueryStringBuilder) -> TextGenerator,
        beginOfWeek: DayOfWeek,
        isV8: Boolean
) {
    private val namespaceContext: UserNamespaceContext = UserNamespaceContext
    /**
     * Stays null. It is read once, when facility is built below, so the facility gets a null owner
     * context.
     */
    private var ownerContext: OwnerContext? = null
    /**
     * Wraps the base view provider so temp tables declared earlier in a batch can be resolved as
     * views. expandAutoOrder(Batch) adds and removes them and resets it.
     */
    private val viewProvider = DumbTempTablesViewProvider.create(baseViewProvider, false)

    /**
     * Built once with parameter inlining on and parameter type deduction off. Every Context below,
     * including the one in prepareOrder, comes from it and so sees viewProvider.
     */
    private val facility = TreeSqlDomainFacility(
            collator,
            langAlias,
            namespaceContext,
            ownerContext,
            supportEngineerMode,
            textGeneratorFactory,
            typesMapping,
            dbTypeRegistry,
            typeMirrorRegistry,
            externalConnectionsManager,
            baseValueConverter,
            disableTypeValidationOnCompare = false,
            viewProvider = viewProvider,
            virtualViewProcessingProvider,
            accessControl,
            fieldExpressionProvider,
            disableTempTableNameUniqueCheck = false,
            forbidSelectAllFromNoSql = false,
            functionRegistry,
            valueBasedSourceDescriptionGenerator = null,
            valueBasedSourceDescriptions = IdentityHashMap(),
            valueBasedSourceDataGetterFactory = null,
            inlineParameters = true,
            parameterTypeDeduceMode = false,
            allowUnknownType = false,
            beginOfWeek = beginOfWeek,
            isV8 = isV8
    )

    /**
     * Order items after transformation, bundled with the calculator and type context that can type
     * their expressions.
     */
    private data class OrderTypeCalculator(
            val order: List<OrderItem>,
            val typeCalculator: ITypeCalculator,
            val typeSystemContext: ITypeSystemContext
    )

    /**
     * Works on a deep copy so the caller's batch is left as is. Exactly one non-temp-table select
     * is expected: a second one fails the check, and a batch without one fails checkNotNull at the
     * end.
     */
    fun expandAutoOrder(sourceBatch: Batch, sourceOrder: List<OrderItem>): List<OrderItem> {
        val batch = sourceBatch.deepCopyRaw(false) as Batch

        var result: List<OrderItem>? = null
        try {
            // Statements are taken in order, so a temp table is visible only to statements after
            // the one that creates it, and is gone after its DROP.
            batch.statements.forEach { statement ->

                val context = facility.Context(
                        statement as IStatement,
                        ParameterMetaContainer(),
                        ExternalSubExpressionsContainer(),
                        DerivativeParameterContainer(),
                        FakeValueValidatorBindingContainer,
                        FakeParameterCachingBoundContainer,
                        mutableSetOf(),
                        mutableSetOf()
                )

                // The main select is not run through this context's transformer; prepareOrder
                // builds and transforms its own copy.
                if (statement is SelectStatement && !statement.isTempTableCreation) {
                    check(result == null)
                    result = expandAutoOrderInt(statement, sourceOrder)
                } else {
                    context.initialTransformer.transform(statement)
                }

                // Registration happens after transformation, so the temp table view is derived
                // from the transformed statement.
                if (statement is SelectStatement) {
                    if (statement.isTempTableCreation) {
                        val view = context.tableLinker.getTempTableView(context.mainTypeSystemContext, statement)
                        viewProvider.addView(view, statement.position)
                    }
                } else if (statement is CreateTempTableStatement) {
                    val view = context.tableLinker.getTempTableView(context.mainTypeSystemContext, statement, false)
                    viewProvider.addView(view, statement.position)
                } else if (statement is DropStatement) {
                    viewProvider.removeView(statement.tempTableName.value)
                }
            }
        }
        finally {
            // Runs even when expansion throws, so temp tables of this batch do not stay in
            // viewProvider for later calls on the same instance.
            viewProvider.reset()
        }


        return checkNotNull(result)
    }

    /**
     * Each order item must carry one expression per union part, since expansion indexes both with
     * the same union part index.
     */
    fun expandAutoOrder(sourceSelect: SelectStatement, sourceOrder: List<OrderItem>): List<OrderItem> {
        require(sourceOrder.all { it.expressions.size == sourceSelect.unionParts.size })

        return expandAutoOrderInt(sourceSelect, sourceOrder)
    }

    /**
     * Each source item can become several items with the same direction. Expression k of every
     * union part goes into result item k, and a union part with fewer expansions gets a NULL
     * constant there. Example: with two union parts yielding [a, b] and [c], the items are (a, c)
     * and (b, NULL).
     */
    private fun expandAutoOrderInt(sourceSelect: SelectStatement, sourceOrder: List<OrderItem>): List<OrderItem> {
        val (order, typeCalculator, typeSystemContext) = prepareOrder(sourceSelect, sourceOrder)

        val result = mutableListOf<OrderItem>()

        for (orderItem in order) {
            val currentResult = mutableListOf<MutableList<IExpression>>()

            for (unionPartIndex in orderItem.expressions.indices) {

                val sourceExpression = orderItem.expressions[unionPartIndex]
                var currentResultIndex = 0

                for (expression in getAutoOrderExpressions(typeCalculator, typeSystemContext, sourceExpression)) {
                    // Rows are created on demand, sized to the union parts and pre-filled with
                    // NULL so parts with shorter lists stay aligned.
                    if (currentResult.lastIndex < currentResultIndex) {
                        val unionPartsCount = sourceSelect.unionParts.size
                        currentResult.add(MutableList(unionPartsCount) { ConstantExpression.Description.nullConst() })
                    }

                    currentResult[currentResultIndex][unionPartIndex] = expression

                    currentResultIndex++
                }
            }

            for (resultOrderItem in currentResult) {
                result.add(OrderItem(resultOrderItem, orderItem.direction))
            }
        }

        return result
    }

    /**
     * Returns the expressions to order by in place of one source expression, one per position in
     * the default order of the referenced views.
     */
    private fun getAutoOrderExpressions(
            typeCalculator: ITypeCalculator,
            typeSystemContext: ITypeSystemContext,
            sourceExpression: IExpression
    ): List<IExpression> {
        // A single special type is ordered by the expression as is
        if (typeCalculator.getExpressionType(typeSystemContext, sourceExpression).typeSet.singleOrNull()?.isSpecialType == true) {
            return listOf(sourceExpression.deepCopyRaw(false) as IExpression)
        }

        val refExpressions = mutableListOf<TreeMap<IReferenceTypeMirror, IExpression>>()
        var hasSimpleTypes = false
        // The NULL type is dropped. An expression typed only as NULL therefore yields no reference
        // maps and no simple flag, and the method returns an empty list.
        for (type in typeCalculator.getExpressionType(typeSystemContext, sourceExpression).types - typeSystemContext.typeMap.null_) {
            if (type !is IReferenceTypeMirror) {
                hasSimpleTypes = true
                continue
            }

            // Casting to the type lets the attribute access below resolve that view's fields.
            val castedSourceExpression = CastExpression(sourceExpression.deepCopyRaw(false) as IExpression, type, null)

            val view = viewProvider.getView(type.viewName) as IReferenceView
            view as IViewSortInfo
            // Position i of refExpressions collects, per reference type, the expression for that
            // type's i-th default order field.
            for ((currentExpressionIndex, field) in view.defaultOrderFields.withIndex()) {
                // The reference field itself is ordered by the plain source expression rather than
                // by an attribute of the cast.
                if (field.name == view.referenceField.name) {
                    addOrderExpression(
                            refExpressions,
                            currentExpressionIndex,
                            type,
                            sourceExpression.deepCopyRaw(false) as IExpression
                    )
                } else {
                    addOrderExpression(
                            refExpressions,
                            currentExpressionIndex,
                            type,
                            AttributeExpression(
                                    castedSourceExpression.deepCopyRaw(false) as IExpression,
                                    field.name
                            )
                    )
                }
            }
        }

        // Every position holds a single expression and no simple type is present, so those field
        // expressions are used directly without CASE.
        if (refExpressions.all { it.size == 1 } && !hasSimpleTypes) {
            return refExpressions.map { it.values.single() }
        }

        // Simple types are ordered by the source expression itself, which serves as the ELSE
        // branch at position 0 only.
        val simpleExpressions = mutableListOf<IExpression>()
        if (hasSimpleTypes)
            simpleExpressions.add(sourceExpression.deepCopyRaw(false) as IExpression)

        val result = mutableListOf<IExpression>()
        // Runs over the longer of the two lists. Positions past 0 have no ELSE, so a CASE there
        // yields NULL for simple values and for types lacking that position.
        for (index in 0..max(refExpressions.lastIndex, simpleExpressions.lastIndex)) {

            val alternatives = mutableListOf<CaseExpression.Alternative>()
            val elseExpression = simpleExpressions.getOrNull(index)

            val expressions = refExpressions.getOrNull(index)
            if (expressions != null) {
                // When every type at this position maps to expressions that compare equal, and any
                // ELSE equals them too, no CASE is needed. Example: if type A has default fields
                // x, y and type B only one field, position 1 holds only A and emits A.y directly.
                if (
                        expressions.values.distinct().size == 1 &&
                        (elseExpression == null || expressions.values.first() == elseExpression)
                ) {
                    result.add(expressions.values.first())
                    continue
                }

                // Alternatives follow the TreeMap's key order, so the CASE branches come out in a
                // stable order for a given set of types.
                for ((key, value) in expressions) {
                    alternatives.add(CaseExpression.Alternative(
                            RefsExpression(sourceExpression.deepCopyRaw(false) as IExpression, key.viewName),
                            value
                    ))
                }
            }

            val expression = when {
                // Without alternatives, this position came only from the simple types, so
                // elseExpression is present.
                alternatives.isNotEmpty() -> CaseExpression(null, alternatives, elseExpression)
                else -> elseExpression!!
            }

            result.add(expression)
        }

        return result
    }

    /**
     * Moves the order expressions into the select list so the initial transformation processes
     * them like select columns. It then reads the transformed forms back together with a type
     * calculator able to type them.
     */
    private fun prepareOrder(sourceSelect: SelectStatement, order: List<OrderItem>): OrderTypeCalculator {
        val select = sourceSelect.deepCopyRaw(false) as SelectStatement
        // The copy's own ORDER BY is discarded; only the supplied order is placed on it.
        select.orderBy.clear()

        // Order expressions become leading select columns, ordered by column number
        for (orderItemIndex in order.indices) {
            val orderItem = order[orderItemIndex]
            for (unionPartIndex in select.unionParts.indices) {
                val unionPart = select.unionParts[unionPartIndex]
                // Inserting at orderItemIndex keeps order columns ahead of the original ones and
                // in their given order. Example: select list (x, y) with order items e1, e2
                // becomes (e1, e2, x, y), ordered by columns 1 and 2.
                unionPart.selectList.add(
                        orderItemIndex,
                        ExpressionSelectListItem(orderItem.expressions[unionPartIndex].deepCopyRaw(false) as IExpression, null)
                )
            }

            select.orderBy.add(ExpressionWithDirection(ColumnNumberExpression(orderItemIndex + 1), orderItem.direction))
        }

        val context = facility.Context(
                select,
                ParameterMetaContainer(),
                ExternalSubExpressionsContainer(),
                DerivativeParameterContainer(),
                FakeValueValidatorBindingContainer,
                FakeParameterCachingBoundContainer,
                mutableSetOf(),
                mutableSetOf()
        )
        context.initialTransformer.transform(select)

        val (typeCalculator, typeSystemContext) = context.typeCalculator to context.mainTypeSystemContext

        val resultOrder = mutableListOf<OrderItem>()
        // Reads ORDER BY after transformation. Each entry is expected still to be a column number;
        // otherwise the cast throws.
        for (orderByItem in select.orderBy) {
            val columnIndex = (orderByItem.expression as ColumnNumberExpression).number - 1
            val expressions = select.unionParts.map { (it.selectList[columnIndex] as ExpressionSelectListItem).expression }
            resultOrder.add(OrderItem(expressions, orderByItem.direction))
        }

        return OrderTypeCalculator(resultOrder, typeCalculator, typeSystemContext)
    }

    /**
     * Within one type, the index grows by one per field, so at most one new map is needed per
     * call. With slow checks on, each type may fill a given position only once.
     */
    private fun addOrderExpression(
            refExpressions: MutableList<TreeMap<IReferenceTypeMirror, IExpression>>,
            currentExpressionIndex: Int,
            type: IReferenceTypeMirror,
            expression: IExpression
    ) {
        if (refExpressions.lastIndex < currentExpressionIndex)
            refExpressions.add(TreeMap())

        check(!DO_SLOW_CHECK || !refExpressions[currentExpressionIndex].containsKey(type)) { "" }
        refExpressions[currentExpressionIndex].put(type, expression)
    }
}
