/*
 * Defines the IntPart/ЦелаяЧасть query function, which takes one Decimal or Null argument and is
 * flagged as an extension. getType gives the result the operand's type unchanged, so a nullable
 * decimal argument yields a nullable result. compute folds constant arguments: a null stays null,
 * and any other value goes through BigDecimalUtil.intPart. Its tree nodes are
 * IntPartFunctionExpression instances, supplied through nodeDescription.
 */
package com.e1c.g5.treesql.lang.functions

import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeNature
import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.ast.expressions.IFunctionExpressionDescription
import com.e1c.g5.treesql.domain.QueryParamTerms
import com.e1c.g5.treesql.internal.lang.functions.FunctionParameterDeclaration
import com.e1c.g5.treesql.internal.lang.functions.FunctionSignature
import com.e1c.g5.treesql.internal.lang.functions.IComputableFunction
import com.e1c.g5.treesql.internal.lang.functions.IFunctionConstComputationDependencies
import com.e1c.g5.treesql.internal.lang.functions.IFunctionTypeComputationDependencies
import com.e1c.g5.treesql.internal.lang.functions.TreeSqlFunction
import com.e1c.g5rt.utils.common.BigDecimalUtil
import com.e1c.g5rt.utils.common.Term
import java.math.BigDecimal

object IntPartFunction : TreeSqlFunction(
    Term.term("IntPart", "ЦелаяЧасть"),
    FunctionSignature(
    listOf(
    FunctionParameterDeclaration(
        name = QueryParamTerms.VALUE,
        typeNatures = listOf(PrimitiveTypeNature.Decimal, PrimitiveTypeNature.Null),
        )
    )
    )
),
    IComputableFunction
{
    override val nodeDescription: IFunctionExpressionDescription
        get() = IntPartFunctionExpression.Description

    override val isExtension get() = true

    override fun getType(dependencies: IFunctionTypeComputationDependencies, node: FunctionExpression): TypeMirrorDomain {

        // The smart cast gives access to operand and fails with ClassCastException for any other
        // node class.
        node as IntPartFunctionExpression

        return dependencies.typeCalculator.getExpressionType(dependencies.typeSystemContext,node.operand)
    }

    override fun compute(
        dependencies: IFunctionConstComputationDependencies,
        node: FunctionExpression,
        arguments: List<Any?>
    ): BigDecimal? {

        // Null propagates, which matches the Null type nature the signature allows.
        if(arguments[0] == null) {
            return null;
        }

        // The cast relies on the argument being a BigDecimal, as the Decimal type nature requires.
        return BigDecimalUtil.intPart(arguments[0] as BigDecimal)
    }

}
