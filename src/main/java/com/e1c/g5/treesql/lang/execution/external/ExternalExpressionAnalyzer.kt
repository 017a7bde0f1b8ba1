package com.e1c.g5.treesql.lang.execution.external

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.IQueryNodeProperty
import com.e1c.g5.treesql.ast.PropertyKind
import com.e1c.g5.treesql.ast.statements.JoinFromListItem
import com.e1c.g5.treesql.ast.statements.NamedFromListItem
import com.e1c.g5.treesql.ast.statements.SelectStatement
import com.e1c.g5.treesql.ast.statements.SubQueryFromListItem
import com.google.common.collect.Sets
import java.util.IdentityHashMap

internal val INNER_NAMED_FROM_LIST_ITEM = NamedFromListItem(LongName.unqualified("__FakeInnerNamedFromListItem"))

/**
 * Children of [node] grouped by property; a property is skipped entirely
 * if any of its children is in [ignoredNodes].
 */
fun getChildrenExceptInNodesProperty(node: IQueryNode, ignoredNodes: Set<IQueryNode>): Sequence<IQueryNode> {
	// Identity maps: equal-but-distinct nodes or properties are kept apart, and lookups match only
	// the exact instance.
	val usedNodes = IdentityHashMap<IQueryNodeProperty, MutableList<IQueryNode>>()
	val badProperties = Sets.newIdentityHashSet<IQueryNodeProperty>()

	fun emitChild(child: IQueryNode, property: IQueryNodeProperty) {
		// One ignored child poisons its whole property, so siblings under that property are
		// dropped too, not just the ignored node.
		if (child in ignoredNodes) {
			badProperties += property
		} else {
			usedNodes.getOrPut(property) { mutableListOf() }.add(child)
		}
	}

	for (property in node.description.properties) {
		when (property.kind) {
			PropertyKind.Node -> {
				val valueNode = node.getValueNode(property) ?: continue
				emitChild(valueNode, property)
			}
			PropertyKind.Nodes -> {
				node.getValueNodes(property).filterNotNull().forEach { emitChild(it, property) }
			}
			else -> {
			}
		}
	}

	// Order follows first insertion into an IdentityHashMap, which is not guaranteed to match
	// property order.
	return usedNodes
		.asSequence()
		.filterNot { it.key in badProperties }
		.flatMap { it.value.asSequence() }
}

/**
 * Identity set, so two equal NamedFromListItem instances count as separate sources.
 */
internal fun createSourceUsage(node: NamedFromListItem): Set<NamedFromListItem> = Sets.newIdentityHashSet<NamedFromListItem>().apply { add(node) }

// Conversion rules keyed by node class; each class may have only one rule
internal val CONVERSION_RULES = sequenceOf(
	ConversionRule(JoinFromListItem::class.java) { sequenceOf(it.left, it.right) },
	ConversionRule(SubQueryFromListItem::class.java) { sequenceOf(it.subQuery) },
	ConversionRule(SelectStatement::class.java) { it.unionParts.asSequence() },
	UnionPartConversionRule
)
	.groupingBy { it.clazz }
	.aggregate { _, _: ConversionRule<out IQueryNode>?, it, first ->
		check(first)
		it
	}
