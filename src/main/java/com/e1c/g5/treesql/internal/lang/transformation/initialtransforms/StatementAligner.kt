/*
 * Normalizes a TreeSQL statement tree in place in a single walk, using a node iterator that emits
 * each node once on entry and once on leave. On entry, preTransform rewrites joins, generates
 * table aliases, moves UPDATE/DELETE targets into the from list, pads virtual table parameters,
 * and inlines or registers parameters and host values. On leave, postTransform turns integer
 * literals in column positions into column numbers and resolves names. Three walk listeners share
 * the current property, expression place and type descriptor significance with these transforms.
 * When the walk leaves a select's UnionParts property, asterisk items are expanded and field
 * aliases are generated.
 */
package com.e1c.g5.treesql.internal.lang.transformation.initialtransforms

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.misc.TextPosition
import com.e1c.g5.datalayer.misc.TreeSqlValidationException
import com.e1c.g5.datalayer.typemirrors.BaseValueConverter
import com.e1c.g5.datalayer.typemirrors.StructuralTypeMirror
import com.e1c.g5.datalayer.typemirrors.basevalues.BaseUndefinedValue
import com.e1c.g5.datalayer.typemirrors.spi.ITypeMirrorRegistry
import com.e1c.g5.datalayer.types.misc.ns.filterByNs
import com.e1c.g5.datalayer.views.IField
import com.e1c.g5.datalayer.views.IMultipleField
import com.e1c.g5.datalayer.views.INoSqlView
import com.e1c.g5.datalayer.views.IVirtualView
import com.e1c.g5.treesql.IParameterCachingBoundContainer
import com.e1c.g5.treesql.ParameterCachingBound
import com.e1c.g5.treesql.ast.ExpressionPlace
import com.e1c.g5.treesql.ast.COLUMN_EXPRESSION_PLACES
import com.e1c.g5.treesql.ast.FakeNode
import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.withoutParent
import com.e1c.g5.treesql.ast.withPosition
import com.e1c.g5.treesql.ast.TypeDescriptorSignificance
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.StructureExpression
import com.e1c.g5.treesql.ast.expressions.check.InListExpression
import com.e1c.g5.treesql.ast.expressions.column.ColumnAliasExpression
import com.e1c.g5.treesql.ast.expressions.column.ColumnNumberExpression
import com.e1c.g5.treesql.ast.expressions.related.ExpressionWithDirection
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.ast.expressions.value.FieldExpression
import com.e1c.g5.treesql.ast.expressions.value.NameExpression
import com.e1c.g5.treesql.ast.expressions.value.ParameterExpression
import com.e1c.g5.treesql.ast.statements.AsteriskSelectListItem
import com.e1c.g5.treesql.ast.statements.CreateTempTableStatement
import com.e1c.g5.treesql.ast.statements.DeleteStatement
import com.e1c.g5.treesql.ast.statements.ExpressionSelectListItem
import com.e1c.g5.treesql.ast.statements.IFromListItem
import com.e1c.g5.treesql.ast.statements.IFromListOwner
import com.e1c.g5.treesql.ast.statements.ILeafFromListItem
import com.e1c.g5.treesql.ast.statements.IQueryFieldsSource
import com.e1c.g5.treesql.ast.statements.IStatement
import com.e1c.g5.treesql.ast.statements.JoinFromListItem
import com.e1c.g5.treesql.ast.statements.JoinType
import com.e1c.g5.treesql.ast.statements.NamedFromListItem
import com.e1c.g5.treesql.ast.statements.SelectStatement
import com.e1c.g5.treesql.ast.statements.SubQueryFromListItem
import com.e1c.g5.treesql.ast.statements.UpdateStatement
import com.e1c.g5.treesql.ast.statements.supplementary.VirtualTableParameter
import com.e1c.g5.treesql.astprocessing.ExpressionPlaceListener
import com.e1c.g5.treesql.astprocessing.IPropertyWalkListener
import com.e1c.g5.treesql.astprocessing.IQueryNodeIterator
import com.e1c.g5.treesql.astprocessing.PropertyListener
import com.e1c.g5.treesql.astprocessing.nodeIterator
import com.e1c.g5.treesql.domain.QueryTerms
import com.e1c.g5.treesql.dsl.HostStructureExpression
import com.e1c.g5.treesql.internal.lang.messages
import com.e1c.g5.treesql.internal.lang.functions.IFunctionCustomLiteralDependencies
import com.e1c.g5.treesql.internal.lang.functions.IFunctionRegistry
import com.e1c.g5.treesql.internal.lang.scopes.UnionPartScope
import com.e1c.g5.treesql.internal.lang.transformation.compound.ITypeSystemContext
import com.e1c.g5.treesql.internal.lang.transformation.context.ScopeManager
import com.e1c.g5.treesql.internal.lang.transformation.context.TableAliasGenerator
import com.e1c.g5.treesql.internal.lang.transformation.context.linking.TableLinker
import com.e1c.g5.treesql.internal.lang.validation.CreateTempTableValidator
import com.e1c.g5.treesql.internal.lang.validation.IQueryNodeValidator
import com.e1c.g5.treesql.lang.createValidationException
import com.e1c.g5.treesql.lang.parameters.ParameterMetaContainer
import com.e1c.g5.treesql.lang.parameters.TreeSqlParameter
import com.e1c.g5.treesql.text.QueryStringBuilder
import com.e1c.g5.treesql.text.TextGenerator
import com.e1c.g5rt.types.IG5Type
import com.e1c.g5rt.types.utils.INamespaceContext
import com.e1c.g5rt.types.utils.QNames
import com.e1c.g5rt.utils.common.LangAlias

import java.math.BigDecimal

/**
 * When parameterContainer is null, parameter expressions are left as they are. inlineParameters
 * chooses between substituting parameter values and registering caching bounds.
 * parameterTypeDeduceMode skips both. forbidSelectAllFromNoSql rejects asterisk expansion over
 * NoSQL views.
 */
internal class StatementAligner(
        private val langAlias: LangAlias,
        private val namespaceContext: INamespaceContext,
        private val ownerName: QNames?,
        textGeneratorFactory: (QueryStringBuilder) -> TextGenerator,
        private val functionRegistry: IFunctionRegistry,
        private val typeSystemContext: ITypeSystemContext,
        private val baseValueConverter: BaseValueConverter<IG5Type>,
        private val parameterContainer: ParameterMetaContainer?,
        private val parameterBoundContainer: IParameterCachingBoundContainer,
        private val tableAliasGenerator: TableAliasGenerator,
        private val scopeManager: ScopeManager,
        private val tableLinker: TableLinker,
        private val nodeValidator: IQueryNodeValidator,
        private val inlineParameters: Boolean,
        private val parameterTypeDeduceMode: Boolean,
        private val forbidSelectAllFromNoSql: Boolean) {

    /**
     * Registered with the iterator in align, so its current place always describes the node just
     * emitted. postTransform and processNameExpression read it to detect select-list and ordering
     * positions.
     */
    private val expressionPlaceListener = ExpressionPlaceListener()
    private val expressionPlace: ExpressionPlace
        get() = expressionPlaceListener.currentExpressionPlace

    private val propertyListener = PropertyListener()
    private val propertyAndOwner: PropertyListener.PropertyAndOwner
        get() = propertyListener.currentProperty

    /**
     * Holds the property that was current at the previously emitted node. Comparing it with the
     * current one is how align notices that the walk has left a property. It starts as EMPTY, so
     * nothing counts as exited before the first node.
     */
    private var previousProperty = PropertyListener.PropertyAndOwner.EMPTY

    private val typeDescriptorSignificanceListener = TypeDescriptorSignificanceListener()
    private val typeDescriptorSignificance: TypeDescriptorSignificance
        get() = typeDescriptorSignificanceListener.current

    /**
     * Adapter handed to ShortNamesFixer. It reads the registry through the type system context on
     * each access rather than capturing it.
     */
    private val customLiteralDependencies = object : IFunctionCustomLiteralDependencies {
        override val typeMirrorRegistry: ITypeMirrorRegistry<IG5Type>
            get() = this@StatementAligner.typeMirrorRegistry
    }

    /**
     * Every node is seen twice. previousEmittedOnLeave is false on the entry visit, which goes to
     * preTransform, and true on the leave visit, which goes to postTransform.
     */
    fun align(statement: IStatement) {
        val iterator = statement.nodeIterator(
                true, true, true,
                null,
                listOf<IPropertyWalkListener>(propertyListener, typeDescriptorSignificanceListener, expressionPlaceListener))
        while (iterator.hasNext()) {
            val currentNode = iterator.next()

            // An exit is detected only when the property changed and the new one is not deeper.
            // For example, going from UnionParts at level 3 to a sibling at level 3 or a parent at
            // level 2 fires onPropertyExit, but descending to level 4 does not.
            if (propertyAndOwner != previousProperty && propertyAndOwner.level <= previousProperty.level) {
                this.onPropertyExit(previousProperty)
            }

            if (!iterator.previousEmittedOnLeave) {
                this.preTransform(currentNode, iterator)
            } else {
                this.postTransform(currentNode, iterator)
            }

            previousProperty = propertyAndOwner
        }

        // after iterator finished we need to trigger onPropertyExit
        if (propertyAndOwner != previousProperty && propertyAndOwner.level <= previousProperty.level) {
            this.onPropertyExit(previousProperty)
        }
    }

    private val typeMirrorRegistry: ITypeMirrorRegistry<IG5Type>
        get() = this.typeSystemContext.typeMirrorRegistry


    /**
     * The first block runs for every from-list owner, including UPDATE and DELETE. Their from list
     * is still empty at this point, so no alias is generated here and their target gets its alias
     * from addTargetTable instead. Only the first from-list item, and its join operands, receive
     * generated aliases here.
     */
    private fun preTransform(node: IQueryNode, iterator: IQueryNodeIterator) {
        when (node) {
            is IFromListOwner -> {
                transformSql89Joins(node.fromList)

                if (node.fromList.isNotEmpty()) {
                    generateTableAliases(node.fromList.first())
                }
            }
        }

        when (node) {
            is SelectStatement -> node.checkUnionPartsAligned()
            is UpdateStatement -> run {
                // Exactly one of name and alias must be set; otherwise check throws
                // IllegalStateException.
                check(node.name == null || node.alias == null)
                check(node.name != null || node.alias != null)


                if (node.name != null) {
                    node.alias = addTargetTable(node, node.name!!)
                    // After this, the statement refers to its target only through the generated
                    // alias of the added from-list item.
                    node.name = null
                }
            }
            is DeleteStatement -> run {
                check(node.name == null || node.alias == null)
                check(node.name != null || node.alias != null)

                if (node.name != null) {
                    node.alias = addTargetTable(node, node.name!!)
                    node.name = null
                }
            }
            is InListExpression -> adjustInListOperand(node)
            is ParameterExpression ->
                iterator.replace(processParameterExpression(node))
            is JoinFromListItem -> {
                if (node.type == JoinType.RIGHT) {
                    // The operands are swapped so that the join can be expressed as a LEFT join.
                    node.swapRightJointToLeft()
                }
            }
            is ConstantExpression -> iterator.replace(convertHostConstantToBase(node))
            is HostStructureExpression ->
                iterator.replace(convertHostStructureToStructure(node))

            is NamedFromListItem -> preTransformVirtualViewFromListItem(node)
        }
    }

    /**
     * Value-based items and non-virtual views are left alone. If the view declares 3 parameters
     * and the item supplies 1, two empty VirtualTableParameter(null) entries are appended.
     * Supplying 4 throws instead, positioned at the first surplus parameter (index 3), or at the
     * item itself when that parameter has no position.
     */
    private fun preTransformVirtualViewFromListItem(node: NamedFromListItem) {
        if (node.isValueBased) {
            return
        }

        val view = tableLinker.getView(typeSystemContext, node)
        if (view !is IVirtualView) {
            return
        }

        if (node.parameters.size > view.parameters.size) {
            throw TreeSqlValidationException(
                    getVirtualViewParameterPosition(node, view.parameters.size),
                    messages.too_much_virtual_table_parameter_values(node.parameters.size, view.parameters.size))
        }

        if (node.parameters.size < view.parameters.size) {
            val missingParams = view.parameters.size - node.parameters.size
            node.parameters.addAll((0 until missingParams).map { VirtualTableParameter(null) })
        }
    }

    /**
     * Requires an empty from list. The target becomes its only item, under a fresh alias derived
     * from the default table alias.
     */
    private fun addTargetTable(statement: IFromListOwner, name: LongName): ShortName {
        check(statement.fromList.isEmpty())
        val alias = tableAliasGenerator.generateTableAlias(QueryTerms.DEFAULT_TABLE_ALIAS, langAlias)

        val targetTable = NamedFromListItem(name, alias, false)
        statement.fromList.add(targetTable)

        return alias
    }

    /**
     * Recurses through join operands, so each leaf table under a join tree gets an alias.
     */
    private fun generateTableAliases(vararg items: IFromListItem) {
        for (item in items) {
            when (item) {
                is JoinFromListItem -> generateTableAliases(item.left, item.right)
                is ILeafFromListItem -> item.generateAlias(tableAliasGenerator, langAlias)
            }
        }
    }


    /**
     * Without inlining, each parameter directly in the list is registered with bound NONE. With
     * inlining, each list-valued parameter expands into one constant per element, in place and in
     * order. For example, IN (&P, 5) with P = [1, 2] becomes IN (1, 2, 5). Other items are kept
     * after being detached from their parent.
     */
    private fun adjustInListOperand(node: InListExpression) {
        if (parameterTypeDeduceMode) {
            return
        }

        if (!inlineParameters && parameterContainer != null) {
            node.list.asSequence().filterIsInstance<ParameterExpression>().forEach {
                check(!it.derivative)
                parameterBoundContainer.registerBound(it.name, ParameterCachingBound.NONE)
            }
        }

        when {
            inlineParameters && parameterContainer != null -> {
                node.list = node.list
                        .flatMap {
                            getListParameterValue(it)?.let { value ->
                                value.values.map { item ->
                                    ConstantExpression.Description.arbitrary(item)
                                            .withPosition(node.position)
                                }
                            } ?: listOf(it.withoutParent())
                        }
                        .toMutableList()
            }
        }
    }

    /**
     * Returns null for anything that is not a parameter, or for a parameter whose value is not a
     * list. The caller must have checked that parameterContainer is non-null.
     */
    private fun getListParameterValue(
            node: IExpression
    ): TreeSqlParameter.ListValue? {
        checkNotNull(parameterContainer)
        return when (node) {
            is ParameterExpression -> parameterContainer.getParameter(node.name, node.position)
                    .let { it as? TreeSqlParameter.ListValue }
            else -> null
        }
    }

    /**
     * Without inlining, the parameter is registered with bound TYPE_DESCRIPTION when the current
     * type descriptor significance is SIGNIFICANT, and NONE otherwise. Parameters that carry no
     * value are returned unchanged.
     */
    private fun processParameterExpression(node: ParameterExpression): IExpression {
        if (parameterContainer == null || parameterTypeDeduceMode) {
            return node
        }

        val parameter = parameterContainer.getParameter(node.name, node.position)

        if (!inlineParameters) {
            val bound =
                    if (typeDescriptorSignificance == TypeDescriptorSignificance.SIGNIFICANT)
                        ParameterCachingBound.TYPE_DESCRIPTION
                    else
                        ParameterCachingBound.NONE

            check(!node.derivative)
            parameterBoundContainer.registerBound(node.name, bound)
        }

        if (parameter !is TreeSqlParameter.IWithValue<*>) {
            return node
        }

        val valueParameter = parameter as? TreeSqlParameter.SingleValue

        // without inlining only empty (null or undefined) single values are turned into constants
        if (inlineParameters || valueParameter != null &&
                (valueParameter.value == null || valueParameter.value == BaseUndefinedValue)) {
            // Reaching this branch with a list value is only possible when inlining, and a list
            // cannot stand where a single expression is expected.
            if (valueParameter == null) {
                throw node.createValidationException(messages.list_parameter_can_not_be_used_in_expression(node.name.namePlain))
            } else {
                return ConstantExpression.Description.arbitrary(valueParameter.value)
                        .withPosition(node.position)
            }
        } else {
            return node
        }
    }

    /**
     * Non-host constants pass through unchanged. A host constant's Java value must not be null; it
     * is converted to a base value at the same text position.
     */
    private fun convertHostConstantToBase(node: ConstantExpression): ConstantExpression {
        if (!node.isHost) {
            return node
        }

        val value = checkNotNull(node.value) { "java null in host constant" }
        val baseValue = convertHostValueToBase(baseValueConverter, value, langAlias, node.position)

        return ConstantExpression.Description.arbitrary(baseValue)
                .withPosition(node.position)
    }

    /**
     * The host structure's type must resolve to a StructuralTypeMirror, or require throws. Its
     * field values are detached from their parent so they can be reused as children of the new
     * StructureExpression.
     */
    private fun convertHostStructureToStructure(node: HostStructureExpression): StructureExpression {
        val typeMirror = typeMirrorRegistry.getTypeMirror(node.structureType)
        require(typeMirror is StructuralTypeMirror)

        val fieldValues = node.fieldValues.asSequence()
                .map { it.withoutParent() }
                .toMutableList()

        return StructureExpression(typeMirror, fieldValues)
    }


    /**
     * Runs on the leave visit, after a node's children have been walked. An integer literal placed
     * directly as an ordering item or select child in a column position becomes a column number:
     * ORDER BY 2 yields ColumnNumberExpression(2). A value like 2.0 has scale 1 and stays a
     * constant. intValueExact throws ArithmeticException for values outside the Int range.
     */
    private fun postTransform(sourceNode: IQueryNode, iterator: IQueryNodeIterator) {
        when (sourceNode) {
            is ConstantExpression ->
                if (COLUMN_EXPRESSION_PLACES.contains(expressionPlace) &&
                        (sourceNode.parent is ExpressionWithDirection || sourceNode.parent is SelectStatement)) {
                    val value = sourceNode.value

                    if (value is BigDecimal && value.scale() <= 0) {
                        val number = value.intValueExact()
                        iterator.replace(ColumnNumberExpression(number).withPosition(sourceNode.position))
                    }
                }
            is ParameterExpression ->
                if (COLUMN_EXPRESSION_PLACES.contains(expressionPlace) &&
                        sourceNode.parent !is IExpression) {
                    // A bare parameter cannot serve as an ordering or index column. It is still
                    // allowed when nested inside another expression.
                    throw sourceNode.createValidationException(messages.parameters_use_as_immediate_order_and_index_items_not_supported())
                }
            // Name expressions are resolved in POSTORDER, after their children have been walked.
            is NameExpression -> processNameExpression(sourceNode, iterator)

            is CreateTempTableStatement ->
                createTempTableValidator.validate(sourceNode)
        }
    }

    /**
     * Declared after the constructor parameters, so it is initialized with the factory that was
     * passed in.
     */
    private val createTempTableValidator = CreateTempTableValidator(textGeneratorFactory, langAlias)

    /**
     * A bare name in a column position is first tried as a select-list alias. Otherwise
     * ShortNamesFixer is tried, and LongNamesFixer is used only when ShortNamesFixer returns null.
     * The result always replaces the node.
     */
    private fun processNameExpression(node: NameExpression, iterator: IQueryNodeIterator): IQueryNode {
        if (COLUMN_EXPRESSION_PLACES.contains(expressionPlace) && node.parent !is IExpression) {
            val replaced = replaceWithColumnAlias(node)
            if (replaced != null) {
                iterator.replace(replaced)
                return replaced
            }
        }

        val replaced = ShortNamesFixer.processName(functionRegistry, customLiteralDependencies, namespaceContext, node)
                ?: LongNamesFixer.processName(scopeManager, typeMirrorRegistry, namespaceContext, ownerName, langAlias, node)

        iterator.replace(replaced)
        return replaced
    }

    // a single-part name equal to a select list alias of the enclosing select refers to that column
    private fun replaceWithColumnAlias(expression: NameExpression): IExpression? {
        // Multi-part names can never be column aliases.
        val columnName = expression.nameParts.singleOrNull() ?: return null

        var current: IQueryNode = expression
        // Climbs parents to the nearest enclosing select. Reaching FakeNode means there is no such
        // select, and require throws.
        while (current !is SelectStatement) {
            require(current.parent != FakeNode) { "Enclosing scope not found for $expression (${expression.javaClass})" }
            current = current.parent
        }
        val select = current as SelectStatement

        // Only the first union part's aliases are compared. Every item there must already be an
        // ExpressionSelectListItem with an alias; otherwise the cast or !! throws.
        if (select.unionParts.first().selectList
                        .asSequence()
                        .map { (it as ExpressionSelectListItem).alias!! }
                        .none { it == columnName }) {
            return null
        }

        return ColumnAliasExpression(columnName).withPosition(expression.position)
    }

    /**
     * Only leaving UnionParts has an effect. Asterisks are expanded first, so that
     * generateFieldAliases also covers the expanded items.
     */
    private fun onPropertyExit(property: PropertyListener.PropertyAndOwner) {
        when (property.property) {
            SelectStatement.Property.UnionParts -> {
                val select = property.owner as SelectStatement

                replaceAsteriskSelectListItems(select)
                select.generateFieldAliases(langAlias)
            }
        }
    }


    private fun getVirtualViewParameterPosition(node: NamedFromListItem, index: Int): TextPosition? {
        return node.parameters[index].position ?: node.position
    }


    /**
     * Positions are walked across all union parts at once, using the first part's size as the
     * bound. For example, suppose part A has * over a 3-column table and part B has x, y. At index
     * 0, A's star yields 3 items and B's x yields 1. B receives x followed by two NULL items, and
     * the index advances by 3 to reach B's y. This keeps positions aligned across the union parts.
     */
    private fun replaceAsteriskSelectListItems(statement: SelectStatement) {
        var sourceItemIndex = 0

        // assume the same select list in all union parts
        while (sourceItemIndex < statement.unionParts[0].selectList.size) {
            // for each union part list of select list items (because of asterisk select list items expand to subset)
            val replaceSubsets = mutableListOf<MutableList<ExpressionSelectListItem>>()
            // Stays false when every part has an expression item at this index; the index then
            // advances by one with nothing rewritten.
            var replaced = false
            for (unionPart in statement.unionParts) {
                // Each union part must have a registered UnionPartScope, which resolves qualified
                // asterisks such as T.* to a table.
                val scope = scopeManager.findScope(unionPart) as UnionPartScope
                val sourceItem = unionPart.selectList[sourceItemIndex]

                when (sourceItem) {
                    is ExpressionSelectListItem ->
                        replaceSubsets.add(mutableListOf(sourceItem))
                    else -> {
                        replaced = true
                        sourceItem as AsteriskSelectListItem

                        val table =
                                if (sourceItem.tableAlias == null) {
                                    // An unqualified asterisk needs exactly one from-list item,
                                    // and that item must be a leaf rather than a join.
                                    if (unionPart.fromList.size != 1 || unionPart.fromList.first() !is ILeafFromListItem) {
                                        throw unionPart.createValidationException(messages.unqualified_asterisk_supports_only_one_table())
                                    }
                                    unionPart.fromList.first() as ILeafFromListItem
                                } else {
                                    scope.getTable(typeSystemContext, sourceItem.tableAlias!!, false, sourceItem.position)
                                }

                        val columns = getTableColumnsForSelectAll(table)

                        val replaceSubset = columns
                                .map {
                                    FieldExpression(table.alias, it.getName(langAlias))
                                            .withPosition(sourceItem.position)
                                }
                                .map {
                                    ExpressionSelectListItem(it, null)
                                            .withPosition(sourceItem.position)
                                }
                                .toMutableList()

                        replaceSubsets.add(replaceSubset)
                    }
                }
            }

            if (!replaced) {
                sourceItemIndex += 1
                continue
            }

            // use the biggest subset
            val replaceCount = replaceSubsets.map { it.size }.reduce { p, c -> maxOf(p, c) }

            for (unionPartIndex in replaceSubsets.indices) {
                val unionPart = statement.unionParts[unionPartIndex]
                val subset = replaceSubsets[unionPartIndex]
                // Captured before removal, so the NULL fillers carry the position of the item they
                // replace.
                val asteriskPosition = unionPart.selectList[sourceItemIndex].position

                unionPart.selectList.removeAt(sourceItemIndex)

                for (itemIndex in 0 until subset.size) {
                    unionPart.selectList.add(sourceItemIndex + itemIndex, subset[itemIndex])
                }

                // fill union parts with smaller subset with NULLs
                for (itemIndex in subset.size until replaceCount) {
                    unionPart.selectList.add(
                            sourceItemIndex + itemIndex,
                            ExpressionSelectListItem(ConstantExpression.Description.nullConst().withPosition(asteriskPosition), null)
                                    .withPosition(asteriskPosition))
                }
            }

            // Skips past the inserted block, which has the same length in every union part.
            sourceItemIndex += replaceCount
        }
    }


    /**
     * A column name used when expanding an asterisk. View fields resolve their name for the given
     * language alias, while subquery columns keep their already generated alias.
     */
    sealed class TableColumn {
        abstract fun getName(alias: LangAlias): ShortName

        class ViewField(private val field: IField) : TableColumn() {
            override fun getName(alias: LangAlias): ShortName {
                return field.getName(alias)
            }
        }

        class SelectColumn(private val columnAlias: ShortName) : TableColumn() {
            override fun getName(alias: LangAlias): ShortName {
                return columnAlias
            }
        }
    }


    /**
     * For a subquery, the select list is validated first and then the aliases of its first union
     * part are used; each item must be an expression item with an alias. For a view, fields are
     * taken in view order, excluding multiple fields and keeping only those available under
     * qualified namespace access.
     */
    private fun getTableColumnsForSelectAll(table: IQueryFieldsSource
    ): List<TableColumn> {
        return if (table is SubQueryFromListItem) {
            nodeValidator.validateSelectList(typeSystemContext, table.subQuery)

            table.subQuery.unionParts.first().selectList
                    .asSequence()
                    .map { it as ExpressionSelectListItem }
                    .map { TableColumn.SelectColumn(it.alias!!) }
                    .toList()
        } else {
            val view = tableLinker.getView(typeSystemContext, table)

            if (forbidSelectAllFromNoSql && view is INoSqlView) {
                throw TreeSqlValidationException(table.position,
                        messages.select_all_from_unstable_tables_not_supported(view.getName(langAlias).fullName))
            }

            view.fields.asSequence().filter { it !is IMultipleField }.filterByNs(namespaceContext,
                    INamespaceContext.NsAvailability.Qualified)
                    .map { TableColumn.ViewField(it) }
                    .toList()
        }
    }
}
