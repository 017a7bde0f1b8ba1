/*
 * Walks the query tree from startNode and checks that every TypeMirror found in a node's data or
 * secondary data has the expected type system id. Each TypeMirrorDomain counts through its type
 * set. The IsExternalNodeListener attached to the iterator tracks whether the current node lies in
 * an external part. That state chooses between the external connection's registry id, the main
 * domain id and the main id. Any mismatch throws IllegalStateException from check. Otherwise the
 * function returns true, so it can serve as a boolean assertion.
 */
package com.e1c.g5.treesql.internal.lang.transformation.compound.expressions

import com.e1c.g5.datalayer.typemirrors.TypeMirror
import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.IQueryNodeProperty
import com.e1c.g5.treesql.ast.PropertyKind
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.DbFieldExpression
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.ExternalExpression
import com.e1c.g5.treesql.ast.statements.SelectStatement
import com.e1c.g5.treesql.astprocessing.IsExternalNodeListener
import com.e1c.g5.treesql.astprocessing.nodeIterator
import com.e1c.g5.treesql.customsource.IExternalConnectionsManagerBase

fun checkTypeSystemId(
    startNode: IQueryNode,
    externalConnectionsManagerBase: IExternalConnectionsManagerBase,
    mainDomainTypeSystemId: String,
    mainTypeSystemId: String
): Boolean {

    // Caches the type system id of the current external connection's registry so that it is
    // fetched once per external region.
    var externalTypeSystemId: String? = null

    val isExternalNodeDetector = IsExternalNodeListener(startNode)

    val nodes = startNode.nodeIterator(
        listeners = listOf(isExternalNodeDetector)
    )


    fun checkTypeMirror(
        property: IQueryNodeProperty,
        node: IQueryNode,
        mirror: TypeMirror
    ) {
        // Field type domains of DB fields, and any property while the current external node is a
        // SelectStatement, are checked against domain-level ids. All other properties must match
        // mainTypeSystemId.
        val expectedTypeSystemId = if (property === DbFieldExpression.Property.FieldTypeDomain
            || isExternalNodeDetector.currentExternalNode is SelectStatement
        ) {

            // Inside an external part, the expected id comes from that connection's type mirror
            // registry. Outside it, mainDomainTypeSystemId is used.
            if (isExternalNodeDetector.isNodeExternal) {
                if (externalTypeSystemId == null) {
                    externalTypeSystemId = externalConnectionsManagerBase.getTypeMirrorRegistry(
                        isExternalNodeDetector.currentExternalId!!
                    ).typeSystemId
                }

                externalTypeSystemId
            } else {
                mainDomainTypeSystemId
            }
        } else {
            mainTypeSystemId
        }

        check(mirror.typeSystemId == expectedTypeSystemId) {
            "Invalid type system id ${mirror.typeSystemId} expected $expectedTypeSystemId" +
                    "----->in node: $node" +
                    "----->included in: $startNode"
        }

    }


    while (nodes.hasNext()) {
        val node = nodes.next()

        // ExternalExpression nodes themselves are never checked. When such a node does not lead
        // back to the main query, it must lie inside an external part without being that part's
        // root. Its subtree is then pruned from the walk.
        if (node is ExternalExpression) {
            if (!node.externalToMain) {

                check(isExternalNodeDetector.isNodeExternal)

                check(isExternalNodeDetector.currentExternalNode !== node)

                nodes.prune()
            }
            continue
        } else if (!isExternalNodeDetector.isNodeExternal) {
            // Leaving the external part drops the cached id, so the next external region looks up
            // its own registry.
            externalTypeSystemId = null
        }


        for (property in node.description.properties) {
            // Node-valued properties yield null and are skipped by the elvis continue. Only Data
            // and SecondaryData values can hold mirrors.
            val value: Any = when (property.kind) {
                PropertyKind.Data -> {
                    node.getValueData(property)
                }
                is PropertyKind.SecondaryData -> {
                    node.getValueSecondaryData(property)
                }
                PropertyKind.Node, PropertyKind.Nodes -> {
                    // Only primitive data stored in property->value mapping
                    // So all we need to test are PropertyKind.Data and PropertyKind.SecondaryData
                    null
                }
            } ?: continue

            when (value) {

                is TypeMirror -> {
                    checkTypeMirror(property, node, value)
                }

                is TypeMirrorDomain -> {

                    value.typeSet.forEach { typeMirror: TypeMirror ->
                        checkTypeMirror(property, node, typeMirror)
                    }

                }

            }

        }
    }

    return true
}
