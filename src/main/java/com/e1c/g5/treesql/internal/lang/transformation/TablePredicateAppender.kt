/*
 * Adds a table filter predicate to the query around a named table reference, choosing where it
 * goes from the table's position in the tree. A table directly in a from list gets the filter in
 * that owner's WHERE. A joined table gets it either in a join's ON condition, in the enclosing
 * WHERE, or in the WHERE of a subquery that replaces the table. Replacing a table goes through the
 * caller's iterator, resets the field links that pointed at the old table in the shared
 * FieldLinker, and purges the alias from the ScopeManager caches. Existing conditions are extended
 * by ANDing the filter in.
 */
package com.e1c.g5.treesql.internal.lang.transformation

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.ast.FakeNode
import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.lightNodeIterator
import com.e1c.g5.treesql.ast.withPosition
import com.e1c.g5.treesql.ast.withoutParent
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.logical.LogicalMultiExpression
import com.e1c.g5.treesql.ast.expressions.logical.LogicalOperator
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.ast.expressions.value.FieldExpression
import com.e1c.g5.treesql.ast.statements.DeleteStatement
import com.e1c.g5.treesql.ast.statements.ExpressionSelectListItem
import com.e1c.g5.treesql.ast.statements.IFromListItem
import com.e1c.g5.treesql.ast.statements.IFromListOwner
import com.e1c.g5.treesql.ast.statements.ISelectListItem
import com.e1c.g5.treesql.ast.statements.IStatement
import com.e1c.g5.treesql.ast.statements.JoinFromListItem
import com.e1c.g5.treesql.ast.statements.JoinType
import com.e1c.g5.treesql.ast.statements.NamedFromListItem
import com.e1c.g5.treesql.ast.statements.RestrictionMode
import com.e1c.g5.treesql.ast.statements.SelectStatement
import com.e1c.g5.treesql.ast.statements.SubQueryFromListItem
import com.e1c.g5.treesql.ast.statements.UnionPart
import com.e1c.g5.treesql.ast.statements.UnionType
import com.e1c.g5.treesql.ast.statements.UpdateStatement
import com.e1c.g5.treesql.astprocessing.IQueryNodeIterator
import com.e1c.g5.treesql.domain.QueryTerms
import com.e1c.g5.treesql.internal.lang.transformation.compound.ITypeSystemContext
import com.e1c.g5.treesql.internal.lang.transformation.context.OuterJoinedDeterminer
import com.e1c.g5.treesql.internal.lang.transformation.context.ScopeManager
import com.e1c.g5.treesql.internal.lang.transformation.context.linking.FieldLinker
import com.e1c.g5rt.utils.common.LangAlias
import java.util.TreeSet

/**
 * This class appends table filter to a condition of the enclosing query, depending on the association's JOIN type.
 *   <pre>
 *   Summary table
 *   -------------------------------------------------------------------------------------------------------------------------------------
 *   |Join type |  Appends to the part of the JOIN structure related to                       |  Appending technique                   |
 *   -------------------------------------------------------------------------------------------------------------------------------------
 *   |   inner  | any side of the association                                                 | to 'ON'                                |
 *   -------------------------------------------------------------------------------------------------------------------------------------
 *   |    left  | only right side                                                             | to 'ON'                                |
 *   -------------------------------------------------------------------------------------------------------------------------------------
 *   |   right  | only left side                                                              | to 'ON'                                |
 *   -------------------------------------------------------------------------------------------------------------------------------------
 *   |   full   | any side of the association                                                 | to 'WHERE' clause of the sub query     |
 *   -------------------------------------------------------------------------------------------------------------------------------------
 *   |   cross  | any side of the associated entity                                           | enclosing 'WHERE'                      |
 *   -------------------------------------------------------------------------------------------------------------------------------------
 *   </pre>
 */
internal class TablePredicateAppender(
    private val langAlias: LangAlias,
    private val typeSystemContext: ITypeSystemContext,
    private val fieldLinker: FieldLinker,
    private val scopeManager: ScopeManager) {

    /**
     * Decides whether a table counts as outer-joined. A table that does not is filtered in the
     * enclosing WHERE, whatever the join type.
     */
    private val outerJoinedDeterminer: OuterJoinedDeterminer = OuterJoinedDeterminer()

    /**
     * The table's parent chooses the path. Any parent that is neither a join nor a from-list owner
     * throws IllegalStateException.
     */
    fun appendPredicate(node: NamedFromListItem, predicate: IExpression, iterator: IQueryNodeIterator) {
        val parentNode = node.parent
        when (parentNode) {
            is JoinFromListItem -> appendPredicateToJoinedItem(parentNode, node, predicate, iterator)
            is IFromListOwner -> appendPredicateToWhereCondition(parentNode, predicate)
            else -> throw IllegalStateException()
        }
    }

    //region implementation

    private fun appendPredicateToJoinedItem(join: JoinFromListItem,
                                            node: NamedFromListItem,
                                            predicate: IExpression,
                                            iterator: IQueryNodeIterator) {
        // When the table is not outer-joined, the filter goes to the WHERE of the nearest
        // IFromListOwner found by walking up from the join. If that walk reaches the root first,
        // IllegalArgumentException is thrown.
        if (!outerJoinedDeterminer.isOuterJoined(node)) {
            // Add table filter in WHERE clause.
            val enclosingScope = join.findEnclosingScope()
                ?: throw IllegalArgumentException(
                    "Enclosing scope not found for $join (${join::class.java})")
            appendPredicateToWhereCondition(enclosingScope, predicate)
            return
        }
        // Join types not listed here fall to the empty else branch and leave the tree unchanged,
        // so the predicate is dropped.
        when (join.type) {
            JoinType.LEFT -> {
                // Uses an identity check, so the table must be the very node stored as the right
                // operand.
                if (join.right === node) {
                    // E.g. SomeTable LEFT JOIN [Table node1 ON Cond]
                    join.condition = combinePredicate(join.condition, predicate)
                } else {
                    // E.g. SomeTable LEFT JOIN [SomeTable LEFT JOIN [Table node1 ON Cond2] ON Cond1]
                    val (innerJoin, rightJoin) = computeJoinTree(join)
                    // If the climb ended at a LEFT join whose right side holds the subtree, its ON
                    // condition filters that whole null-supplying subtree, which contains the
                    // table.
                    if (rightJoin.type === JoinType.LEFT) {
                        // Throws IllegalStateException if the subtree is not the right operand.
                        // computeJoinTree stops at a LEFT join only in that case, so this holds.
                        check(rightJoin.right === innerJoin)
                        rightJoin.condition = combinePredicate(rightJoin.condition, predicate)
                    } else {
                        // E.g. [Table node1 LEFT JOIN SomeTable ON Cond2] FULL JOIN SomeTable ON Cond1,
                        // or an INNER join between: the table becomes a filtered subquery, as in FULL.
                        appendPredicateToWhereCondition(wrapInSubQuery(node, iterator).unionParts.first(), predicate)
                    }
                }
            }
            // In a RIGHT join only the left side is null-supplying, so the table must be the left
            // operand, or check throws.
            JoinType.RIGHT -> {
                check(join.left === node)
                join.condition = combinePredicate(join.condition, predicate)
            }
            // Both sides of a FULL join are null-supplying, so a filter in ON would keep the rows
            // as NULL-extended. The table is replaced by a subquery whose WHERE filters the rows
            // before the join.
            JoinType.FULL -> {
                val subQueryNode = wrapInSubQuery(node, iterator)
                appendPredicateToWhereCondition(subQueryNode.unionParts.first(), predicate)
            }
            // In an INNER join a filter in ON removes the same rows as a filter in WHERE, so the
            // existing condition is extended.
            JoinType.INNER -> {
                join.condition = combinePredicate(join.condition, predicate)
            }
            else -> {
            }
        }
    }

    /**
     * Climbs from join through ancestors that are LEFT joins, as long as the current subtree is
     * not their right operand. It returns the last subtree and the first ancestor where the climb
     * stopped. Example: for X LEFT JOIN [T LEFT JOIN Y ON c2] ON c1, starting at the inner join,
     * the parent's right is that join, so the climb stops at once and returns (inner join, outer
     * join).
     */
    private fun computeJoinTree(join: JoinFromListItem): Pair<IFromListItem, JoinFromListItem> {
        var innerJoin: IFromListItem = join
        var rightJoin: IQueryNode = join.parent
        while (rightJoin is JoinFromListItem &&
                rightJoin.type === JoinType.LEFT &&
                rightJoin.right != innerJoin) {
            innerJoin = rightJoin
            rightJoin = rightJoin.parent
        }
        // Throws IllegalStateException when the climb ran past the joins to a non-join parent.
        check(rightJoin is JoinFromListItem)
        return Pair(innerJoin, rightJoin)
    }

    /**
     * Starts at the receiver itself, so a node that is already an IFromListOwner is returned
     * unchanged. A parent equal to FakeNode ends the walk with null.
     */
    private fun IQueryNode.findEnclosingScope(): IFromListOwner? {
        var currentNode: IQueryNode = this
        while (true) {
            when {
                currentNode is IFromListOwner -> {
                    return currentNode
                }
                currentNode.parent == FakeNode -> {
                    return null
                }
                else -> {
                    currentNode = currentNode.parent
                }
            }
        }
    }

    /**
     * Same walk as findEnclosingScope, but it stops at the first IStatement, which may lie above
     * several scopes.
     */
    private fun IQueryNode.findEnclosingStatement(): IStatement? {
        var currentNode: IQueryNode = this
        while (true) {
            when {
                currentNode is IStatement -> {
                    return currentNode
                }
                currentNode.parent == FakeNode -> {
                    return null
                }
                else -> {
                    currentNode = currentNode.parent
                }
            }
        }
    }

    /**
     * Replaces the table with SELECT of its referenced fields FROM view alias, under the same
     * alias, so outer references keep resolving by alias and field name. The table's alias must be
     * non-null, or the !! throws NullPointerException. It returns the new inner statement, whose
     * single union part receives the filter.
     */
    private fun wrapInSubQuery(table: NamedFromListItem, iterator: IQueryNodeIterator): SelectStatement {
        val enclosingStatement = table.findEnclosingStatement()
            ?: throw IllegalArgumentException(
                "Enclosing scope not found for $table (${table::class.java})")
        // Build fields list of the sub query.
        val usedFields = TreeSet<ShortName>()
        val linkedFieldExpressions = ArrayList<FieldExpression>()
        // Scans the whole enclosing statement, not just the current scope, so fields of this table
        // referenced from anywhere in the statement are exposed by the subquery.
        enclosingStatement.lightNodeIterator().asSequence().forEach {
            if (it is FieldExpression) {
                val linkedField = fieldLinker.getLinkedField(typeSystemContext, it)
                // Matches by identity with this exact table node. The TreeSet drops repeated field
                // names and keeps them sorted, which fixes the subquery's column order.
                if (linkedField.table === table) {
                    usedFields.add(it.field)
                    linkedFieldExpressions.add(it)
                }
            }
        }
        // Create sub query and replace old table node within parent.
        val subQuery = SubQueryFromListItem(
            createSubQuery(table.name, table.alias!!, usedFields),
            table.alias)
        // The iterator has to be positioned on the table node, since the replacement goes through
        // it rather than through the parent.
        iterator.replace(subQuery)
        // Purge from cache and reset link info. All of them should be relinked to new table.
        linkedFieldExpressions.forEach {
            // These expressions are still linked to the removed table node, so their links are
            // reset and they can be relinked to the subquery.
            fieldLinker.resetLinkInfo(it)
        }
        // Cached scope data for the alias describes the old table and is dropped.
        scopeManager.purgeTableFromCaches(table.alias!!)
        return subQuery.subQuery
    }

    /**
     * Each used field is selected as alias.field under its own name. For example, usedFields
     * {Code, Name} give SELECT T.Code AS Code, T.Name AS Name FROM view T.
     */
    private fun createSubQuery(view: LongName,
                               tableAlias: ShortName,
                               usedFields: Collection<ShortName>): SelectStatement {
        val selectList = ArrayList<ISelectListItem>(usedFields.size)
        // A select list needs at least one item, so when no field of the table is referenced, a
        // number constant is selected under the default field alias in the langAlias language.
        if (usedFields.isEmpty()) {
            // Create mock select item which required at least one.
            selectList.add(ExpressionSelectListItem(
                ConstantExpression.Description.number(42),
                ShortName.unqualified(QueryTerms.DEFAULT_FIELD_ALIAS.inLang(langAlias))))
        } else {
            usedFields.forEach {
                selectList.add(ExpressionSelectListItem(
                    FieldExpression(tableAlias, it), it))
            }
        }
        return SelectStatement(mutableListOf(UnionPart(
            restrictionMode = RestrictionMode.ALLOWED,
            distinct = false,
            top = null,
            selectList = selectList,
            into = null,
            fromList = mutableListOf<IFromListItem>(NamedFromListItem(view, tableAlias, false)),
            where = null,
            mutableListOf(),
            null,
            mutableListOf()
        )), unionTypes = mutableListOf(UnionType.DISTINCT), mutableListOf(), null, null, mutableListOf())
    }

    /**
     * Only DELETE, UPDATE and union parts get a WHERE here. Any other from-list owner throws
     * IllegalStateException.
     */
    private fun appendPredicateToWhereCondition(ownerStatement: IFromListOwner, predicate: IExpression) {
        when (ownerStatement) {
            is DeleteStatement -> ownerStatement.where = combinePredicate(ownerStatement.where, predicate)
            is UnionPart -> ownerStatement.where = combinePredicate(ownerStatement.where, predicate)
            is UpdateStatement -> ownerStatement.where = combinePredicate(ownerStatement.where, predicate)
            else -> throw IllegalStateException()
        }
    }

    /**
     * A null condition is replaced by the predicate alone. An existing AND gets the predicate
     * added to its operand list in place. An OR, or any other expression, becomes a new AND of
     * source and predicate, so WHERE a OR b plus p becomes (a OR b) AND p and keeps the OR's
     * grouping.
     */
    private fun combinePredicate(sourceCondition: IExpression?, predicate: IExpression): IExpression {
        return when {
            sourceCondition == null -> predicate
            sourceCondition is LogicalMultiExpression -> {
                when (sourceCondition.operator) {
                    LogicalOperator.AND -> {
                        sourceCondition.operands.add(predicate)
                        sourceCondition
                    }
                    LogicalOperator.OR -> combineToAnd(predicate, sourceCondition)
                }
            }
            else -> combineToAnd(predicate, sourceCondition)
        }
    }

    /**
     * The source condition comes first and the predicate second. The new AND node takes the
     * source's position, and both operands are passed through withoutParent before joining it.
     */
    private fun combineToAnd(predicate: IExpression, source: IExpression): IExpression {
        return LogicalMultiExpression.Description.create(
            LogicalOperator.AND,
            source.withoutParent(),
            predicate.withoutParent()).withPosition(source.position)
    }

    //endregion
}
