package com.e1c.g5.treesql.lang.execution.external

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.typemirrors.spi.ITypeMirrorRegistry
import com.e1c.g5.treesql.ExternalSubExpression
import com.e1c.g5.treesql.ExternalSubExpressionsContainer
import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.expressions.AttributeExpression
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.ExternalExpression
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.ExternalSubExpressionValue
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.ast.expressions.value.ParameterExpression
import com.e1c.g5.treesql.ast.misc.deepCopy
import com.e1c.g5.treesql.ast.sealDeep
import com.e1c.g5.treesql.ast.statements.ExpressionSelectListItem
import com.e1c.g5.treesql.ast.statements.IStatement
import com.e1c.g5.treesql.ast.statements.SelectStatement
import com.e1c.g5.treesql.ast.statements.UnionPart
import com.e1c.g5.treesql.ast.withPosition
import com.e1c.g5.treesql.astprocessing.nodeIterator
import com.e1c.g5.treesql.customsource.IExternalConnectionsManagerBase
import com.e1c.g5.treesql.internal.lang.transformation.compound.ITypeSystemContext
import com.e1c.g5.treesql.internal.lang.transformation.context.linking.FieldLinker
import com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation.ITypeCalculator
import com.e1c.g5rt.types.IG5Type

/**
 * Map: alias of a selected expression -> aliases of the select items whose
 * attribute chain starts from or passes through that expression.
 */
internal fun getFieldAttributes(select: SelectStatement): Map<ShortName, List<ShortName>> {
	// Only single-part selects are supported; zero parts also ends up in this error.
	val unionPart = select.unionParts.singleOrNull() ?: error("More than 1 union part")

	// Every select item must be an ExpressionSelectListItem, otherwise the cast throws.
	val selectList = unionPart.selectList.asSequence().map { it as ExpressionSelectListItem }

	val selectExpressionToAlias = selectList.associateBy({ it.expression }, { it.alias })
	val result = mutableMapOf<ShortName, MutableList<ShortName>>()
	selectList
		.forEach {
			var previous = it.expression
			// Walks the whole base chain, e.g. for a.b.c it checks a.b.c, a.b and a, so one item
			// can be listed under several aliases.
			while (previous is AttributeExpression) {
				val baseAlias = selectExpressionToAlias[previous]
				if (baseAlias != null) {
					// An item whose expression matches any aliased expression must itself have an
					// alias, or this throws.
					result.getOrPut(baseAlias) { mutableListOf() } += it.alias!!
				}
				previous = previous.baseExpression
			}
		}
	return result
}

/**
 * Moves to the external connections what [ExternalExpressionAnalyzer] found they can compute. A
 * union part reading only sources of one connection that may be wrapped into subqueries runs there
 * as a whole, under a generated name. In other parts each largest expression one connection can
 * compute is wrapped into an [ExternalExpression]. Parameters inside the moved code are values of
 * the main side: they are registered in the external sub-expressions container and referred to by
 * name.
 */
class ExternalExpressionWrapper(
	private val fieldLinker: FieldLinker,
	private val typeCalculator: ITypeCalculator,
	private val externalSubExpressionsContainer: ExternalSubExpressionsContainer,
	private val typeSystemContext: ITypeSystemContext,
	private val typeMirrorRegistry: ITypeMirrorRegistry<IG5Type>,
	private val externalConnectionsManager: IExternalConnectionsManagerBase
) {
	private val subqueryAliasCreator = IncrementalSubqueryAliasCreator()

	/**
	 * Wraps the external parts of [statement] as [analysis] of the same statement tells. Returns
	 * whether anything was moved to an external connection.
	 */
	fun wrap(statement: IStatement, analysis: ExternalExpressionAnalysis): Boolean {
		if (!analysis.hasExternalSources) return false
		var changed = false
		val iterator = statement.nodeIterator()
		while (iterator.hasNext()) {
			val node = iterator.next()
			when {
				// Parts already moved to a connection are not wrapped again.
				node is ExternalExpression || node is UnionPart && node.externalName != null -> iterator.prune()
				node is UnionPart && isWholeUnionPartExternal(node, analysis) -> {
					node.externalName = subqueryAliasCreator.newName()
					replaceMainValues(node)
					iterator.prune()
					changed = true
				}
				node is IExpression && isWrappable(node) -> {
					val id = analysis.getExternalConnectionId(node) ?: continue
					val type = typeCalculator.getExpressionType(typeSystemContext, node)
					// The node still sits in its parent, so a copy with its links and types goes
					// into the wrapper that takes its place.
					val wrapped = node.deepCopy(true)
					replaceMainValues(wrapped)
					val external = ExternalExpression(id, true, wrapped).withPosition(node.position)
					external.typeDomain = type
					iterator.replace(external)
					iterator.prune()
					changed = true
				}
			}
		}
		return changed
	}

	/**
	 * A union part runs on a connection as a whole when it reads sources of that connection only,
	 * every one of them may be wrapped into a subquery, and the connection computes all its parts.
	 */
	private fun isWholeUnionPartExternal(node: UnionPart, analysis: ExternalExpressionAnalysis): Boolean {
		if (node.into != null) return false
		val id = analysis.getExternalConnectionId(node) ?: return false
		val sources = analysis.getSources(node)
		if (sources.any { analysis.getExternalViewInfo(it)?.wrapSubQuery != true }) return false
		if (node.selectList.any { it !is ExpressionSelectListItem }) return false
		val expressions = sequenceOf(node.top, node.where, node.having).filterNotNull() +
			node.selectList.asSequence().map { (it as ExpressionSelectListItem).expression } +
			node.groupBy.asSequence() + node.orderBy.asSequence().map { it.expression }
		return expressions.all { it is ConstantExpression || it is ParameterExpression || analysis.getExternalConnectionId(it) == id }
	}

	/** Constants and parameters are cheaper to compute where they are used. */
	private fun isWrappable(node: IExpression): Boolean =
		node !is ConstantExpression && node !is ParameterExpression && node !is ExternalSubExpressionValue

	private fun replaceMainValues(root: IQueryNode) {
		val iterator = root.nodeIterator(excludeSource = true)
		while (iterator.hasNext()) {
			val node = iterator.next()
			if (node is ExternalExpression) {
				iterator.prune()
			} else if (node is ParameterExpression) {
				iterator.replace(toSubExpressionValue(node))
			}
		}
	}

	private fun toSubExpressionValue(node: ParameterExpression): IExpression {
		val name = externalSubExpressionsContainer.registerParameter(
			ExternalSubExpression.Domain(node.deepCopy(true).sealDeep())
		)
		return ExternalSubExpressionValue(name).withPosition(node.position)
	}
}
