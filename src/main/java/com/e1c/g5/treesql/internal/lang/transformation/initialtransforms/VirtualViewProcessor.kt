/*
 * Rewrites a from-list item that names a virtual view into a reference to a real table plus a
 * predicate. The processing is looked up by view name, and only the table-with-predicate kind is
 * handled. The processor passes itself as the processing context, which is why it exposes the
 * language alias, type system, type calculator, constant computer, parameter container and
 * type-mirror registry. The result replaces the node's name and parameters, and its predicate goes
 * to TablePredicateAppender with the walk's iterator.
 */
package com.e1c.g5.treesql.internal.lang.transformation.initialtransforms

import com.e1c.g5.datalayer.typemirrors.spi.ITypeMirrorRegistry
import com.e1c.g5.datalayer.views.IVirtualView
import com.e1c.g5.treesql.DerivativeParameterContainer
import com.e1c.g5.treesql.IConstComputer
import com.e1c.g5.treesql.ast.expressions.value.FieldExpression
import com.e1c.g5.treesql.ast.nodeSequence
import com.e1c.g5.treesql.ast.statements.NamedFromListItem
import com.e1c.g5.treesql.astprocessing.IQueryNodeIterator
import com.e1c.g5.treesql.internal.lang.transformation.TablePredicateAppender
import com.e1c.g5.treesql.internal.lang.transformation.compound.ITypeSystemContext
import com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation.ITypeCalculator
import com.e1c.g5.treesql.virtualview.ITableWithPredicateVirtualViewProcessing
import com.e1c.g5.treesql.virtualview.IVirtualViewProcessing
import com.e1c.g5.treesql.virtualview.IVirtualViewProcessingProvider
import com.e1c.g5rt.types.IG5Type
import com.e1c.g5rt.utils.common.LangAlias

class VirtualViewProcessor internal constructor(

    override val langAlias: LangAlias,
    override val typeSystemContext: ITypeSystemContext,
    override val typeCalculator: ITypeCalculator,
    override val constComputer: IConstComputer,
    override val derivativeParameterContainer: DerivativeParameterContainer,
    private val virtualViewProcessingProvider: IVirtualViewProcessingProvider,
    private val predicateAppender: TablePredicateAppender,
    override val typeMirrorRegistry: ITypeMirrorRegistry<IG5Type>,
) : IVirtualViewProcessing.IProcessingContext {

    fun process(node: NamedFromListItem, view: IVirtualView, iterator: IQueryNodeIterator) {
        val processing = virtualViewProcessingProvider.getProcessing(view.name)
        // Any other processing kind throws UnsupportedOperationException naming its class.
        when (processing) {
            is ITableWithPredicateVirtualViewProcessing -> {
                processTableWithPredicate(processing, node, iterator)
            }
            else -> throw UnsupportedOperationException("Unsupported virtual view processing class ${processing::class.java}")
        }
    }

    private fun processTableWithPredicate(
        processing: ITableWithPredicateVirtualViewProcessing,
        node: NamedFromListItem,
        iterator: IQueryNodeIterator
    ) {
        // Throws NullPointerException if the node has no alias.
        val alias = node.alias!!
        // Must run before the parameters are cleared below, since it reads them.
        val processingResult = processing.process(this, alias, node.parameters)
        val predicate = processingResult.predicate
        predicate.nodeSequence().forEach { queryNode ->
            if (queryNode is FieldExpression) {
                // Each FieldExpression that nodeSequence yields from the predicate loses its link
                // before the predicate is appended.
                queryNode.linkedField = null
            }
        }

        node.name = processingResult.table
        // The parameters were consumed by the processing above, so the renamed node keeps none.
        node.parameters.clear()

        predicateAppender.appendPredicate(node, predicate, iterator)
    }
}
