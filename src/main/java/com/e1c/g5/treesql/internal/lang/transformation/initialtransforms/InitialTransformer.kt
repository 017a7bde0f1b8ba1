package com.e1c.g5.treesql.internal.lang.transformation.initialtransforms

import com.e1c.g5.datalayer.misc.TextPosition
import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.treesql.DerivativeParameterContainer
import com.e1c.g5.treesql.ExpressionDerivativeParameter
import com.e1c.g5.treesql.ast.sealDeep
import com.e1c.g5.treesql.ast.withPosition
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.value.ParameterExpression
import com.e1c.g5.treesql.ast.misc.IDeepCopyable
import com.e1c.g5.treesql.ast.statements.supplementary.VirtualTableParameter
import com.e1c.g5.treesql.internal.lang.transformation.compound.ITypeSystemContext
import com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation.ITypeCalculator

/**
 * A parameter without its own position takes its parent's position, which may also be null.
 */
private fun getVirtualViewParameterPosition(node: VirtualTableParameter): TextPosition? = node.position ?: node.parent.position

fun createDerivativeParameter(typeCalculator: ITypeCalculator,
                                                  derivativeParameterContainer: DerivativeParameterContainer,
                                                  typeSystemContext: ITypeSystemContext,
                                                  parameterTypeDeduceMode: Boolean,
                                                  node: IExpression): IExpression {
    // This must not run while parameter types are being deduced.
    check(!parameterTypeDeduceMode)
    // An existing parameter is returned as it is, so it is not wrapped a second time.
    if (node is ParameterExpression) return node
    // The type is computed on the original node before cloning, and it is set on the replacement
    // node.
    val parameterType: TypeMirrorDomain = typeCalculator.getExpressionType(typeSystemContext, node)
    // The deep copy is sealed so that later changes to the tree do not affect the stored
    // expression. This cast requires every expression passed in to be IDeepCopyable.
    val expressionClone = ((node as IDeepCopyable).deepCopyRaw(true) as IExpression).sealDeep()
    val parameter = ExpressionDerivativeParameter(expressionClone)
    // The container assigns the name, and the new ParameterExpression refers to the parameter by
    // that name.
    val parameterName = derivativeParameterContainer.registerParameter(parameter)
    val resultNode = ParameterExpression(parameterName, true).withPosition(node.position)
    resultNode.typeDomain = parameterType
    return resultNode
}
