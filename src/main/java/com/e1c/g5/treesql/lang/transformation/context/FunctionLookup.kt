package com.e1c.g5.treesql.lang.transformation.context

import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMirror
import com.e1c.g5.datalayer.typemirrors.UnknownTypeMirror
import com.e1c.g5.treesql.ast.FakeNode
import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.PropertyKind
import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.ast.withoutParent
import com.e1c.g5.treesql.internal.lang.functions.ISpecificFunctionExpression
import com.e1c.g5.treesql.internal.lang.transformation.compound.ITypeSystemContext
import com.e1c.g5.treesql.internal.lang.messages
import com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation.ITypeCalculator
import com.e1c.g5.treesql.internal.lang.validation.typeNaturesToMessage
import com.e1c.g5.treesql.lang.createValidationException
import com.e1c.g5.treesql.internal.lang.functions.IFunctionRegistry
import com.e1c.g5.treesql.internal.lang.functions.TreeSqlFunction
import com.e1c.g5rt.types.utils.INamespaceContext
import com.e1c.g5rt.utils.common.LangAlias

/**
 * The function of the call [node]. Extension functions of different receiver types may share a
 * name (AddDays adds to a date and to a duration); the type of the receiver then picks the one
 * function that accepts it. Otherwise, and when the receiver fits none or several, the call is
 * resolved as [IFunctionRegistry.getFunction] does, with its errors.
 */
internal fun resolveFunction(
    functionRegistry: IFunctionRegistry,
    namespaceContext: INamespaceContext,
    langAlias: LangAlias,
    typeCalculator: ITypeCalculator,
    typeSystemContext: ITypeSystemContext,
    node: FunctionExpression
): TreeSqlFunction {
    // Specific function nodes and calls without a receiver go straight to the registry.
    if (node !is ISpecificFunctionExpression && node.isExtensionCall && node.parameters.isNotEmpty()) {
        val candidates = functionRegistry.findFunction(namespaceContext, node)
        // With one candidate or none, the registry alone decides.
        if (candidates.size > 1) {
            // Only the receiver's type is computed, not the types of the other arguments.
            val receiverType = typeCalculator.getExpressionType(typeSystemContext, node.parameters[0])
            val fitting = candidates.filter { it.isValidReceiverType(receiverType, typeSystemContext) }
            // Exactly one fitting function wins; several fitting ones fall through to the registry
            // and its errors.
            fitting.singleOrNull()?.let { return it }
            // When no function accepts the receiver, its type is the error, not the shared name.
            if (fitting.isEmpty() && receiverType.types.none { it is UnknownTypeMirror }) {
                // A receiver of an unknown type gets no message here, and the registry reports the
                // call instead.
                val typeMap = typeSystemContext.typeMap
                // The accepted natures are those of the first parameter of each candidate's first
                // signature; a candidate with no list adds none.
                val natures = candidates.flatMap { it.signatures[0].parameters[0].typeNatures.orEmpty() }.toSet()
                (receiverType.types - typeMap.null_).firstOrNull { it !is PrimitiveTypeMirror || it.nature !in natures }?.let {
                    throw node.createValidationException(
                        messages.invalid_extension_target(it.getName(langAlias), typeNaturesToMessage(typeMap, langAlias, natures))
                    )
                }
            }
        }
    }
    // Every case not decided above ends here, including an ambiguous receiver.
    return functionRegistry.getFunction(namespaceContext, langAlias, node)
}

/**
 * The node of [function]'s own kind for a call [node] known by its name only, since the function
 * reads its arguments through that node. The new node takes the place of [node] in its parent,
 * and the arguments move over; a call with no parent keeps its arguments, and the new node gets
 * copies. A call that is not a plain named call comes back as it is.
 */
internal fun toSpecificNode(node: FunctionExpression, function: TreeSqlFunction): FunctionExpression {
    val description = function.nodeDescription
    // A node that is already of a specific kind, or a function without a node kind of its own,
    // leaves the call unchanged.
    if (node.description !== FunctionExpression.Description || description === FunctionExpression.Description) return node
    // FakeNode as the parent marks a call that stands alone.
    val parent = node.parent
    val specific = description.createBlank()
    for (property in node.description.properties) {
        when (property.kind) {
            // Each property is copied by its kind; child nodes go through [move], and null
            // children stay null.
            PropertyKind.Node -> specific.setValueNode(property, node.getValueNode(property)?.let { move(it, parent) })
            PropertyKind.Nodes -> specific.setValueNodes(property, node.getValueNodes(property).toList().map { it?.let { move(it, parent) } })
            PropertyKind.Data -> specific.setValueData(property, node.getValueData(property))
            PropertyKind.SecondaryData -> specific.setValueSecondaryData(property, node.getValueSecondaryData(property))
        }
    }
    // The position is kept so that errors about the new node point at the call's text.
    specific.position = node.position
    // Only a real parent gets the new node in place of the call.
    if (parent !== FakeNode) replaceChild(parent, node, specific)
    return specific
}

/**
 * A call without a parent keeps its children, so the new node gets deep copies; otherwise the
 * children are detached and reused.
 */
private fun move(child: IQueryNode, parent: IQueryNode): IQueryNode =
    if (parent === FakeNode) child.deepCopyRaw(true) else child.withoutParent()

/** Puts [replacement] into the property of [parent] that holds [child]; [child] is detached. */
internal fun replaceChild(parent: IQueryNode, child: IQueryNode, replacement: IQueryNode) {
    // Children are matched by identity, so an equal but distinct node is not replaced. Only the
    // first property that holds [child] changes.
    for (property in parent.description.properties) {
        when (property.kind) {
            PropertyKind.Node -> if (parent.getValueNode(property) === child) {
                parent.setValueNode(property, replacement.withoutParent())
                return
            }
            PropertyKind.Nodes -> {
                val nodes = parent.getValueNodes(property)
                val index = nodes.indexOfFirst { it === child }
                if (index >= 0) {
                    // The list is copied, one slot is replaced, and the whole list is set back.
                    parent.setValueNodes(property, nodes.toMutableList().also { it[index] = replacement.withoutParent() })
                    return
                }
            }
            else -> Unit
        }
    }
    // Reached only when no property of [parent] holds [child].
    throw IllegalStateException("${child.javaClass.simpleName} is not a child of ${parent.javaClass.simpleName}")
}
