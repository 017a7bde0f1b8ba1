package com.e1c.g5.treesql.lang.execution.external

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.views.IViewProvider
import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.IQueryNodeProperty
import com.e1c.g5.treesql.ast.PropertyKind
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.ExternalExpression
import com.e1c.g5.treesql.ast.expressions.value.FieldExpression
import com.e1c.g5.treesql.ast.statements.IStatement
import com.e1c.g5.treesql.ast.statements.JoinFromListItem
import com.e1c.g5.treesql.ast.statements.NamedFromListItem
import com.e1c.g5.treesql.ast.statements.SelectStatement
import com.e1c.g5.treesql.ast.statements.SubQueryFromListItem
import com.e1c.g5.treesql.ast.statements.UnionPart
import com.e1c.g5.treesql.astprocessing.nodeIterator
import com.e1c.g5.treesql.customsource.IExternalConnectionsManagerBase
import com.e1c.g5.treesql.internal.lang.functions.IFunctionRegistry
import com.e1c.g5.treesql.internal.lang.transformation.compound.ITypeSystemContext
import com.e1c.g5.treesql.internal.lang.transformation.context.linking.FieldLinker
import com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation.ITypeCalculator
import com.e1c.g5rt.types.utils.INamespaceContext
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
	.aggregate { _, _: ConversionRule<out IQueryNode>?, rule, first ->
		check(first)
		rule
	}

/**
 * Finds out which parts of a statement an external connection can compute. Every source of the FROM
 * lists is placed on the connection that holds its view (or on the main database), and every node
 * gets the sources it reads, by the level of the query that reads them. A node can be computed on an
 * external connection when all the sources it reads live on that one connection and the connection
 * supports the node with all its types and functions.
 */
class ExternalExpressionAnalyzer(
	private val fieldLinker: FieldLinker,
	functionRegistry: IFunctionRegistry,
	typeCalculator: ITypeCalculator,
	private val typeSystemContext: ITypeSystemContext,
	private val viewProvider: IViewProvider,
	private val externalConnectionsManager: IExternalConnectionsManagerBase,
	namespaceContext: INamespaceContext
) {
	private val nodeSupportHelper =
		NodeSupportHelper(functionRegistry, typeSystemContext, typeCalculator, externalConnectionsManager, namespaceContext)

	/**
	 * Analyzes a linked and typed [statement]. Parts already wrapped into external expressions are
	 * not analyzed again and keep every enclosing node on the main side.
	 */
	fun analyze(statement: IStatement): ExternalExpressionAnalysis {
		val selectLevels = IdentityHashMap<NamedFromListItem, SelectLevel>()
		val externalViews = IdentityHashMap<NamedFromListItem, ExternalViewInfo>()
		val nodeSourceUsage = IdentityHashMap<IQueryNode, Set<NamedFromListItem>>()
		val dependencies = IdentityHashMap<IQueryNode, List<IQueryNode>>()
		// The sources of an already external part count as sources of inner queries.
		selectLevels[INNER_NAMED_FROM_LIST_ITEM] = SelectLevel.MAX_LEVEL

		val expressionRoots = ArrayList<IQueryNode>()
		val selectLevelListener = SelectLevelListener()
		val iterator = statement.nodeIterator(listeners = listOf(selectLevelListener))
		while (iterator.hasNext()) {
			val node = iterator.next()
			when (node) {
				is ExternalExpression -> {
					nodeSourceUsage[node] = createSourceUsage(INNER_NAMED_FROM_LIST_ITEM)
					dependencies[node] = emptyList()
					if (node.parent !is IExpression) expressionRoots += node
					iterator.prune()
					continue
				}
				is NamedFromListItem -> {
					selectLevels[node] = selectLevelListener.selectLevel
					nodeSourceUsage[node] = createSourceUsage(node)
					getExternalViewInfo(node)?.let { externalViews[node] = it }
				}
				is FieldExpression -> {
					when (val table = getLinkedTable(node)) {
						is NamedFromListItem -> nodeSourceUsage[node] = createSourceUsage(table)
						// A column of a subquery reads what the subquery reads.
						is SubQueryFromListItem -> dependencies[node] = listOf(table)
						else -> Unit
					}
				}
				else -> Unit
			}
			if (node is IExpression && node.parent !is IExpression) expressionRoots += node
			if (node !in dependencies) {
				dependencies[node] = getDependencies(node).toList()
			}
		}
		// Each expression is reached from the union part or statement that holds it, so a subquery
		// that reads an outer source counts that source among its own.
		for (root in expressionRoots) {
			val owner = generateSequence(root.parent) { it.parent }.first { it is UnionPart || it is IStatement }
			val ownerDependencies = dependencies[owner].orEmpty()
			if (ownerDependencies.none { it === root }) dependencies[owner] = ownerDependencies + root
		}

		val sourceUsage = NodeSourceUsageGetter(SourceUsageFactory(selectLevels), nodeSourceUsage, dependencies)
			.computeSourceUsage(statement)
		return ExternalExpressionAnalysis(sourceUsage, externalViews, nodeSupportHelper)
	}

	/**
	 * The FROM list structure follows the conversion rules; other nodes depend on all their children.
	 */
	private fun getDependencies(node: IQueryNode): Sequence<IQueryNode> {
		val rule: ConversionRule<*>? = CONVERSION_RULES.entries.firstOrNull { it.key == node.javaClass }?.value
		return if (rule != null && rule.isApplicable(node)) rule.getChildren(node)
		else getChildrenExceptInNodesProperty(node, emptySet())
	}

	private fun getLinkedTable(node: FieldExpression): IQueryNode? =
		(node.linkedField ?: runCatching { fieldLinker.getLinkedField(typeSystemContext, node) }.getOrNull())?.table

	private fun getExternalViewInfo(node: NamedFromListItem): ExternalViewInfo? {
		// Rows given by a parameter always live on the main side.
		if (node.isValueBased) return null
		val view = runCatching { viewProvider.getView(node.name) }.getOrNull() ?: return null
		return externalConnectionsManager.getExternalViewInfo(view)
	}
}

/**
 * What [ExternalExpressionAnalyzer.analyze] found out about one statement.
 */
class ExternalExpressionAnalysis internal constructor(
	private val sourceUsage: IdentityHashMap<IQueryNode, SourceUsage>,
	private val externalViews: IdentityHashMap<NamedFromListItem, ExternalViewInfo>,
	private val nodeSupportHelper: NodeSupportHelper
) {
	/** Whether any source of the statement lives on an external connection. */
	val hasExternalSources: Boolean
		get() = externalViews.isNotEmpty()

	/** The external connection holding [source], or null for a main source. */
	fun getExternalViewInfo(source: NamedFromListItem): ExternalViewInfo? = externalViews[source]

	/**
	 * The external connection that can compute [node] as a whole, or null when it must be computed
	 * on the main side: it reads no source, or sources of several connections or of the main
	 * database, or something the connection does not support.
	 */
	fun getExternalConnectionId(node: IQueryNode): Int? {
		val usage = sourceUsage[node] ?: return null
		val sources = usage.allSources.toList()
		if (sources.isEmpty()) return null
		val id = sources.map { externalViews[it]?.id }.distinct().singleOrNull() ?: return null
		return id.takeIf { nodeSupportHelper.supports(it, node) }
	}

	/** The sources [node] reads, at its own query level and deeper. */
	fun getSources(node: IQueryNode, minLevel: SelectLevel = SelectLevel.OUTER_LEVEL): Set<NamedFromListItem> =
		sourceUsage[node]?.getQuerySources(minLevel).orEmpty()
}
