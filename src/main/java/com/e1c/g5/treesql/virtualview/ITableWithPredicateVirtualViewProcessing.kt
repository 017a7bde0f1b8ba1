package com.e1c.g5.treesql.virtualview

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.statements.supplementary.VirtualTableParameter

/**
 * Turns a virtual view into a real table restricted by a predicate.
 */
interface ITableWithPredicateVirtualViewProcessing : IVirtualViewProcessing {
    /**
     * Makes the table and the predicate for the source [alias] given the virtual view's
     * [parameters]; the predicate refers to the table by [alias].
     */
    fun process(context: IVirtualViewProcessing.IProcessingContext, alias: ShortName, parameters: List<VirtualTableParameter>): Result

    /**
     * The predicate only holds when the table is bound under the alias passed to the same process
     * call, so keep the pair together.
     */
    class Result(val table: LongName, val predicate: IExpression)
}
