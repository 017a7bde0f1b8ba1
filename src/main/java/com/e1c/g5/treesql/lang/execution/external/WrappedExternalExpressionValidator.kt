/*
 * Walks a query subtree from a start node and rejects any non-synthetic function call that
 * resolves to an external function the engine cannot compute. An IsExternalNodeListener attached
 * to the iterator flags external nodes. Their subtrees are pruned, so the check covers only nodes
 * outside external regions.
 */
package com.e1c.g5.treesql.lang.execution.external

import com.e1c.g5.datalayer.misc.TreeSqlValidationException
import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.astprocessing.IsExternalNodeListener
import com.e1c.g5.treesql.astprocessing.nodeIterator
import com.e1c.g5.treesql.internal.lang.functions.IFunctionRegistry
import com.e1c.g5.treesql.internal.lang.messages
import com.e1c.g5.treesql.lang.functions.IComputableExternalFunction
import com.e1c.g5.treesql.lang.functions.IExternalFunction
import com.e1c.g5.treesql.lang.transformation.context.getFunction
import com.e1c.g5rt.types.utils.INamespaceContext
import com.e1c.g5rt.utils.common.LangAlias

class WrappedExternalExpressionValidator(private val functionRegistry: IFunctionRegistry) {

  fun validate(namespaceContext: INamespaceContext, langAlias: LangAlias, startNode: IQueryNode) {
    val isExternalNodeListener = IsExternalNodeListener(startNode)
    val iterator = startNode.nodeIterator(listeners = listOf(isExternalNodeListener))
    while (iterator.hasNext()) {
      val node = iterator.next()
      // Pruning skips the descendants of the external node, so function calls inside it are never
      // checked here.
      if (isExternalNodeListener.isNodeExternal) {
        iterator.prune()
      } else {
        if (node is FunctionExpression && !node.synthetic) {
          val function = functionRegistry.getFunction(namespaceContext, langAlias, node)
          // Computable external functions pass. Only external functions that are not computable
          // raise a validation error, reported at the call's position.
          if (function is IExternalFunction && function !is IComputableExternalFunction) {
            throw TreeSqlValidationException(node.position, messages.invalid_external_function_use(node.name.namePlain))
          }
        }
      }
    }
  }

}
