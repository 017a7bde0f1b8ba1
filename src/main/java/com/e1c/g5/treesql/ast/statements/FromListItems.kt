package com.e1c.g5.treesql.ast.statements

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.QueryNodeBase
import com.e1c.g5.treesql.internal.lang.transformation.context.DEFAULT_GENERATED_TABLE_ALIAS
import com.e1c.g5.treesql.internal.lang.transformation.context.TableAliasGenerator
import com.e1c.g5rt.utils.common.LangAlias
import com.e1c.g5rt.utils.common.Term

/** An item of a FROM list: a table, a subquery or a join of two items. */
interface IFromListItem : IQueryNode

/** A node with a FROM list: a union part, UPDATE or DELETE. */
interface IFromListOwner : IQueryNode {
    /**
     * The owner's top-level FROM items. Joins nest their operands inside themselves, so their
     * leaves are not listed here.
     */
    val fromList: MutableList<IFromListItem>
}

/** Something whose fields a query can refer to through its [alias]. */
interface IQueryFieldsSource : IQueryNode {
    val alias: ShortName?
}

/**
 * A FROM list item that is not a join: a named table or a subquery.
 */
abstract class ILeafFromListItem : QueryNodeBase(), IFromListItem, IQueryFieldsSource {
    /**
     * A var here so generateAlias can assign it. Each subclass stores it in its own node property.
     */
    abstract override var alias: ShortName?

    /** What a generated alias is made from. */
    protected open val desiredAliasTerm: Term
        get() = DEFAULT_GENERATED_TABLE_ALIAS

    /** Gives the item an alias unused in the query when it has none. */
    internal fun generateAlias(tableAliasGenerator: TableAliasGenerator, langAlias: LangAlias) {
        // An alias already set, by the query text or by an earlier call, is kept. A second call
        // therefore changes nothing.
        if (alias == null) alias = tableAliasGenerator.generateTableAlias(desiredAliasTerm, langAlias)
    }
}

enum class JoinType { INNER, LEFT, RIGHT, FULL }

/** The leaves of the join trees of this FROM list, left to right. */
fun List<IFromListItem>.leafFromListSequence(): Sequence<ILeafFromListItem> = asSequence().flatMap {
    // Walks depth-first, left before right: `(a JOIN b) JOIN c, d` yields a, b, c, d. An item that
    // is neither a join nor a leaf fails the cast with ClassCastException.
    when (it) {
        is JoinFromListItem -> listOf(it.left, it.right).leafFromListSequence()
        else -> sequenceOf(it as ILeafFromListItem)
    }
}
