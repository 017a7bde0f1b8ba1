/*
 * Walks the node dependency graph depth first, so that each node's set of used sources is what it
 * uses directly plus everything used by the nodes it depends on. SourceUsageFactory then groups
 * that set into a SourceUsage by select level. The nodeMark and computedSourceUsage maps are
 * shared across the whole walk, so a dependency reached from several nodes is computed once.
 * Reaching a node again while it is still in progress throws an error, because that means there is
 * a cycle.
 */
package com.e1c.g5.treesql.lang.execution.external

import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.statements.IStatement
import com.e1c.g5.treesql.ast.statements.NamedFromListItem
import com.google.common.collect.Sets
import java.util.IdentityHashMap
import java8.util.Maps

/**
 * Computes information about used [NamedFromListItem]s for each [IQueryNode] in the query.
 *
 * This class is intended for single usage
 */
class NodeSourceUsageGetter(
    private val sourceUsageFactory: SourceUsageFactory,
    private val nodeSourceUsage: IdentityHashMap<IQueryNode, out Set<NamedFromListItem>>,
    private val nodeSourceUsageDependencies: IdentityHashMap<IQueryNode, out List<IQueryNode>>
) {

    /** Marks for nodes used in DFS */
    private val nodeMark: IdentityHashMap<IQueryNode, DfsMark> = IdentityHashMap()

    /**
     * Keyed by node identity, this holds the results of the walk and is also the map returned to
     * the caller.
     */
    private val computedSourceUsage = IdentityHashMap<IQueryNode, SourceUsage>()

    /** Computes result */
    fun computeSourceUsage(statement: IStatement): IdentityHashMap<IQueryNode, SourceUsage> {
        // The result is discarded because the walk fills computedSourceUsage as it goes, and the
        // caller gets that same internal map.
        getSourceUsage(statement)
        return computedSourceUsage
    }

    private fun getSourceUsage(node: IQueryNode): SourceUsage {
        when (nodeMark[node]) {
            DfsMark.Visited -> {
                return computedSourceUsage.getValue(node)
            }

            DfsMark.InProgress -> {
                // Cycles shouldn't occur in valid statements
                throw IllegalStateException("Cycle detected in node source usage graph")
            }

            else -> {}
        }

        // The node is marked before its children are visited, so a path that leads back to it hits
        // the InProgress branch instead of recursing forever.
        nodeMark[node] = DfsMark.InProgress

        val allUsedSources = Sets.newIdentityHashSet<NamedFromListItem>()
        // A node missing from both maps adds nothing and gets an empty SourceUsage.
        allUsedSources.addAll(Maps.getOrDefault(nodeSourceUsage, node, emptySet()))
        for (child in Maps.getOrDefault(nodeSourceUsageDependencies, node, emptyList())) {
            // The identity set merges sources from the node and its children without duplicates:
            // if A uses s1, child B uses s2 and child C uses s1 and s2, A gets {s1, s2}.
            allUsedSources.addAll(getSourceUsage(child).allSources)
        }

        val sourceUsage = sourceUsageFactory.create(allUsedSources)
        computedSourceUsage[node] = sourceUsage

        // The node is set to Visited only after its result is stored, so getValue in the Visited
        // branch always finds an entry.
        nodeMark[node] = DfsMark.Visited

        return sourceUsage
    }
}
