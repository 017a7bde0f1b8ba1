package com.e1c.g5.treesql

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.ast.expressions.IExpression

/**
 * Folds expressions into constants.
 */
interface IConstComputer {
    /**
     * Computes [node]; the values of query parameters are used only when [considerContext] is
     * set, otherwise an expression over parameters gives [ComputationResult.NeedParameters].
     */
    fun compute(node: IExpression, considerContext: Boolean): ComputationResult

    /**
     * Computes the value of the derivative parameter registered under [parameterName].
     */
    fun computeDerivativeParameter(parameterName: ShortName): Any?
}
