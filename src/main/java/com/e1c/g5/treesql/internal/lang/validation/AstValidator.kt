/*
 * Validates a query AST in one pass: for each node it runs the pluggable node validator, checks
 * that predicate expressions have a boolean type, and then runs checks chosen by node kind. The
 * walk feeds three listeners whose state describes the node being visited: whether the statement
 * is grouped, where an expression sits, and what nature it has. The helper checks read that state,
 * so they are correct only when called from inside the loop in validate. CREATE INDEX statements,
 * and selects that create a temp table with an index list, are reduced to name and position pairs.
 * Those pairs are then checked for existing fields, for duplicates and, when a types mapping is
 * given, against IndexValidator limits. Every failure is thrown as a validation exception carrying
 * a localized message and a source position.
 */
package com.e1c.g5.treesql.internal.lang.validation

import com.e1c.g5.datalayer.mapping.g5specific.IndexValidationError.ColumnsError
import com.e1c.g5.datalayer.mapping.g5specific.IndexValidationError.SizeError
import com.e1c.g5.datalayer.mapping.g5specific.IndexValidationError.UnsupportedTypeError
import com.e1c.g5.datalayer.mapping.g5specific.IndexValidator
import com.e1c.g5.datalayer.mapping.typemapping.ITypesMapping
import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.misc.TextPosition
import com.e1c.g5.datalayer.misc.TreeSqlValidationException
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMap
import com.e1c.g5.datalayer.typemirrors.g5.TypeDomainUtils
import com.e1c.g5.datalayer.typemirrors.spi.ITypeMirrorRegistry
import com.e1c.g5.datalayer.types.getName
import com.e1c.g5.datalayer.views.IView
import com.e1c.g5.datalayer.views.ITempTableView
import com.e1c.g5.datalayer.views.IViewProvider
import com.e1c.g5.treesql.ast.ExpressionNature
import com.e1c.g5.treesql.ast.ExpressionPlace
import com.e1c.g5.treesql.ast.FakeNode
import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.aggregate.CountAllExpression
import com.e1c.g5.treesql.ast.expressions.aggregate.UnaryAggregateExpression
import com.e1c.g5.treesql.ast.expressions.aggregate.isGroup
import com.e1c.g5.treesql.ast.expressions.column.ColumnAliasExpression
import com.e1c.g5.treesql.ast.expressions.column.ColumnNumberExpression
import com.e1c.g5.treesql.ast.expressions.value.FieldExpression
import com.e1c.g5.treesql.ast.statements.CreateIndexStatement
import com.e1c.g5.treesql.ast.statements.DropStatement
import com.e1c.g5.treesql.ast.statements.ExpressionSelectListItem
import com.e1c.g5.treesql.ast.statements.NamedFromListItem
import com.e1c.g5.treesql.ast.statements.SelectStatement
import com.e1c.g5.treesql.ast.statements.TruncateStatement
import com.e1c.g5.treesql.ast.statements.UnionPart
import com.e1c.g5.treesql.astprocessing.ExpressionNatureListener
import com.e1c.g5.treesql.astprocessing.ExpressionPlaceListener
import com.e1c.g5.treesql.astprocessing.nodeIterator
import com.e1c.g5.treesql.internal.lang.messages
import com.e1c.g5.treesql.internal.lang.transformation.compound.ITypeSystemContext
import com.e1c.g5.treesql.internal.lang.transformation.context.linking.TableLinker
import com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation.ITypeCalculator
import com.e1c.g5.treesql.lang.createValidationException
import com.e1c.g5rt.types.IG5Type
import com.e1c.g5rt.types.base.BooleanG5Type
import com.e1c.g5rt.types.utils.QNames
import com.e1c.g5rt.utils.common.LangAlias

/** Validates an AST of a query described by [IQueryNode]. */
class AstValidator internal constructor(
        private val langAlias: LangAlias,
        private val ownerName: QNames?,
        private val viewProvider: IViewProvider,
        private val typeSystemContext: ITypeSystemContext,
        private val typesMapping: ITypesMapping?,
        private val tableLinker: TableLinker,
        private val nodeValidator: IQueryNodeValidator, // extension point for additional validations of each node
        private val typeCalculator: ITypeCalculator,
) {

    /**
     * The listeners are instance fields, so one AstValidator carries walk state across validate
     * calls and the helper methods read the same state as the iterator updates.
     */
    private val isGroupedListener = GroupedStatementListener()
    private val expressionPlaceListener = ExpressionPlaceListener()
    private val expressionNatureListener = ExpressionNatureListener()

    /**
     * These are getters, not cached values, so they re-read the registry and type map from
     * typeSystemContext on each access.
     */
    private val typeMirrorRegistry: ITypeMirrorRegistry<IG5Type> get() = typeSystemContext.typeMirrorRegistry
    private val typeMap: PrimitiveTypeMap get() = typeMirrorRegistry.typeMap

    fun validate(startNode: IQueryNode) {
        // The grouping listener is attached as a usage listener and the place and nature listeners
        // as property listeners, so the iterator updates each kind of state at a different point
        // of the walk.
        val iterator = startNode.nodeIterator(
                usageWalkListeners = listOf(isGroupedListener),
                propertyWalkListeners = listOf(expressionPlaceListener, expressionNatureListener)
        )

        for (node in iterator) {
            // perform additional validations
            nodeValidator.validate(typeSystemContext, node)

            if (node is IExpression) {
                // The value reflects the expression just yielded by the iterator, and it may be
                // null, in which case no boolean check is made.
                val expressionNature = expressionNatureListener.currentNatureAndNullDistinction
                if (expressionNature?.nature == ExpressionNature.PREDICATE) {
                    val type = typeCalculator.getExpressionType(typeSystemContext, node)
                    // Boolean, null and unknown are all accepted, so a type of {boolean, null}
                    // passes, while {boolean, number} fails because number matches the predicate.
                    val hasNonBooleanType = type.types.any {
                        it != typeMap.boolean && it != typeMap.null_ && it != typeMap.unknown
                    }
                    if (hasNonBooleanType) {
                        throw node.createValidationException(
                                message = messages.expression_with_not_compound_type_expected(BooleanG5Type.getName(langAlias).toString()),
                        )
                    }
                }
            }

            // Select statements get both the ORDER BY aggregate check and the index check, while
            // union parts get only the select list and HAVING checks.
            when (node) {
                is UnionPart -> checkAggregates(node)
                is SelectStatement -> {
                    checkAggregates(node)
                    validateSelectIntoIndex(node = node)
                }
                is CreateIndexStatement -> validateCreateIndexStatement(node = node)
                is DropStatement -> validateDropStatement(node = node)
                is TruncateStatement -> validateTruncateStatement(node = node)
                is UnaryAggregateExpression -> node.checkExpressionPlace(ExpressionPlace.Select, ExpressionPlace.Having, ExpressionPlace.Order)
                is CountAllExpression -> node.checkExpressionPlace(ExpressionPlace.Select, ExpressionPlace.Having, ExpressionPlace.Order)

                is ExpressionSelectListItem -> {
                    // A select item without an alias has nothing to check, and continue moves on
                    // to the next node because the when is the last step of the loop body.
                    val alias = node.alias ?: continue
                    if (alias.namespace.isNotEmpty()) {
                        throw node.createValidationException(
                            message = messages.namespaces_not_allowed_in_aliases(alias.fullName)
                        )
                    }
                }

                is NamedFromListItem -> {
                    val alias = node.alias ?: continue
                    if (alias.namespace.isNotEmpty()) {
                        throw node.createValidationException(
                            message = messages.namespaces_not_allowed_in_aliases(alias.fullName)
                        )
                    }
                }
                is ColumnNumberExpression -> {
                    // walk up to the nearest select statement, stopping at the root
                    var current: IQueryNode = node
                    // The loop stops at the first enclosing SelectStatement, or at the node whose
                    // parent is FakeNode, and if that node is not a select, the cast below fails
                    // and an IllegalArgumentException is thrown.
                    while (current !is SelectStatement && current.parent != FakeNode) {
                        current = current.parent
                    }
                    val selectStatement = current as? SelectStatement
                        ?: throw IllegalArgumentException(
                            "Enclosing scope not found for $node (${node.javaClass})")

                    // Column numbers are measured against the first union part only, so with three
                    // select items number 4 fails, and only the upper bound is tested here.
                    if (node.number > selectStatement.unionParts[0].selectList.size)
                        throw node.createValidationException(
                            message = messages.select_doesnt_contain_column_with_number(
                                node.number
                            )
                        )
                }
            }
        }
    }

    private fun IExpression.checkExpressionPlace(vararg allowedPlaces: ExpressionPlace) {
        // Passes only when the listener's current place is one of the given places, so an
        // aggregate met in a WHERE clause raises the error with the place's localized term.
        val allowedPlace = allowedPlaces.firstOrNull { expressionPlaceListener.currentExpressionPlace == it }
        allowedPlace ?: throw createValidationException(
            message = messages.expression_not_allowed_in_place(expressionPlaceListener.currentExpressionPlace.term.inLang(langAlias))
        )
    }

    /**
     * Checks that in a grouped statement the select list and the HAVING clause of [node] reference only
     * aggregate expressions and expressions listed in the GROUP BY clause.
     *
     * ORDER BY expressions are checked separately in checkAggregates(SelectStatement).
     */
    private fun checkAggregates(node: UnionPart) {
        // Outside a grouped statement any field may appear, so there is nothing to check.
        if (!isGroupedListener.isGrouped) return

        for (item in node.selectList) {
            (item as ExpressionSelectListItem).expression.checkExpressionInGroupedStatement(node)
        }

        // HAVING is optional, so a null clause is skipped.
        node.having?.checkExpressionInGroupedStatement(node)
    }

    /**
     * Checks ORDER BY expressions of a grouped statement against the first union part.
     */
    private fun checkAggregates(node: SelectStatement) {
        if (!isGroupedListener.isGrouped) return

        for (item in node.orderBy) {
            // Alias and number references point back into the select list, which
            // checkAggregates(UnionPart) has already checked.
            if (item.expression is ColumnAliasExpression || item.expression is ColumnNumberExpression) {
                // references to select list columns are checked with the select list itself
                continue
            }

            // ORDER BY belongs to the whole select, but its expressions are checked against the
            // GROUP BY of the first union part only.
            item.expression.checkExpressionInGroupedStatement(node.unionParts.first())
        }
    }

    /**
     * Checks that fields used in this expression are either inside an aggregate expression
     * or listed in the GROUP BY clause of [unionPart].
     */
    private fun IExpression.checkExpressionInGroupedStatement(unionPart: UnionPart) {
        // Uses an explicit iterator rather than a for loop because prune() is needed to skip the
        // subtree of an accepted node.
        val iterator = this.nodeIterator()
        while (iterator.hasNext()) {
            val node = iterator.next()
            if (node !is IExpression) {
                continue
            }

            // Everything under an aggregate is allowed, so its subtree is pruned rather than
            // inspected.
            if (node.isGroup()) {
                iterator.prune()
                continue
            }

            // With GROUP BY a, the item a + 1 does not match as a whole, so the walk descends,
            // finds a equal to a group expression and prunes it. A lone b reaches the field check
            // and fails.
            if (unionPart.groupBy.any { groupExpression -> node == groupExpression }) {
                iterator.prune()
                continue
            }

            // Only field references are rejected, so constants and other leaves outside any group
            // expression pass.
            if (node is FieldExpression) {
                throw node.createValidationException(
                    message = messages.field_not_in_gorup(node.field.namePlain)
                )
            }
        }
    }

    private fun validateCreateIndexStatement(node: CreateIndexStatement) {
        // Resolving the view also checks that the table exists and is temporary before its index
        // fields are checked.
        val tempTableView = getTempTableView(node.tempTableName.value, node.position)
        // Every index field gets the statement's position, so errors point at the statement rather
        // than at a single field.
        val indexFields = node.fields.map { IndexField(it, node.position) }
        tempTableView.validateIndex(indexFields)
    }

    private fun validateDropStatement(node: DropStatement) {
        // The returned view is unused, because the call is made only for its existence and
        // temporariness checks.
        getTempTableView(node.tempTableName.value, node.position)
    }

    private fun validateTruncateStatement(node: TruncateStatement) {
        getTempTableView(node.tempTableName.value, node.position)
    }

    private fun validateSelectIntoIndex(node: SelectStatement) {
        // Only selects that create a temp table and list index expressions have an index to check.
        if (!node.isTempTableCreation || node.indexBy.isEmpty())
            return

        // The index is checked against the view produced by the select, not against any stored
        // table.
        val view = tableLinker.getSelectView(typeSystemContext, node)
        val indexFields = node.indexBy.map { expression ->
            IndexField(
                name = when (expression) {
                    is ColumnAliasExpression -> expression.alias
                    is ColumnNumberExpression -> {
                        // Column numbers are 1-based, so with three fields only 1 to 3 are valid
                        // and number 2 maps to fields[1].
                        if (expression.number > view.fields.size || expression.number <= 0)
                            throw node.createValidationException(
                                    messages.query_column_with_number_not_found(
                                            expression.number
                                    )
                            )

                        view.fields[expression.number - 1].name
                    }
                    else -> throw IllegalStateException()
                },
                expression.position
            )
        }
        // Runs the same field, duplicate and type checks used for CREATE INDEX.
        view.validateIndex(indexFields)
    }

    private fun getTempTableView(tempTableName: LongName, position: TextPosition?): ITempTableView {
        // The lookup is scoped by ownerName, so the same name may resolve differently for
        // different owners.
        val views = viewProvider.findView(ownerName, tempTableName)
        if (views.isEmpty()) {
            throw TreeSqlValidationException(
                position,
                messages.table_not_found(tempTableName),
            )
        }

        // single() throws IllegalArgumentException if more than one view is returned, so only one
        // match passes.
        val view = views.single()
        if (view !is ITempTableView) {
            throw TreeSqlValidationException(
                position,
                messages.table_is_not_temporary(tempTableName),
            )
        }

        return view
    }

    /**
     * Pairs a field name with the position used when reporting an error about that field.
     */
    private data class IndexField(
        val name: ShortName,
        val position: TextPosition?,
    )

    private fun IView.validateIndex(source: List<IndexField>) {
        /**
         * Reports the first index field, in index order, that the view does not have.
         */
        source.firstOrNull { findField(it.name).isEmpty() }?.run {
            throw TreeSqlValidationException(
                    position = position,
                    message = messages.field_not_found(this.name.namePlain),
            )
        }

        /**
         * With index (a, b, a), the group for a has two entries and the error points at the second
         * occurrence, value[1].
         */
        source.groupBy { it.name }.filter { fieldByName -> fieldByName.value.size > 1 }
                .entries.firstOrNull()?.run {
                    throw TreeSqlValidationException(
                        position = value[1].position,
                        message = messages.not_unique_field_in_index(key.namePlain),
                    )
                }

        // check the index against the types mapping
        typesMapping?.let { mapping ->
            IndexValidator(mapping).validateIndexFields(
                    source.map {
                        // Field type domains are translated in index order, so the list given to
                        // IndexValidator lines up with source.
                        TypeDomainUtils.translateTypeDomain(typeMirrorRegistry,
                                                            getField(it.name).typeDomain)
                    },
            ).error?.run {
                when (this) {
                    is ColumnsError -> {
                        // Count and size errors concern the index as a whole, so they are reported
                        // at the first field's position.
                        throw TreeSqlValidationException(
                                position = source.first().position,
                                message = messages.incorrect_index_columns_quantity(currentColumnsQuantity,
                                                                                    maxColummnsQuantity)
                        )
                    }
                    is SizeError -> {
                        throw TreeSqlValidationException(
                                position = source.first().position,
                                message = messages.incorrect_index_size(currentSize, maxSize)
                        )
                    }
                    is UnsupportedTypeError -> {
                        // The unsupported field is found again among the index fields by comparing
                        // translated type domains against the one in the error. If several fields
                        // share that domain, the first field in index order is reported.
                        val field = source.map { getField(it.name) }.first {
                            // first throws NoSuchElementException if no field's translated domain
                            // equals the reported one.
                            TypeDomainUtils.translateTypeDomain(typeMirrorRegistry, it.typeDomain) == typeDomain
                        }
                        val position = source.first { it.name == field.name }.position
                        throw TreeSqlValidationException(
                                position = position,
                                message = messages.index_has_field_with_unsupported_type(field.getName(langAlias).namePlain,
                                                                                         type.getName(langAlias))
                        )
                    }
                }
            }
        }
    }
}
