/*
 * Defines the byte-size extension function, which takes one binary or null argument and yields its
 * length as a decimal. Type computation copies the argument's nullability and uses an integer-like
 * decimal descriptor. Constant computation turns a ByteString into a BigDecimal count. The node
 * description ties the function to ByteSizeFunctionExpression.
 */
package com.e1c.g5.treesql.lang.functions

import com.e1c.g5.datalayer.typemirrors.DecimalTypeDescriptor
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeNature
import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.ast.expressions.IFunctionExpressionDescription
import com.e1c.g5.treesql.domain.QueryParamTerms
import com.e1c.g5.treesql.domain.QueryTerms
import com.e1c.g5.treesql.internal.lang.functions.FunctionParameterDeclaration
import com.e1c.g5.treesql.internal.lang.functions.FunctionSignature
import com.e1c.g5.treesql.internal.lang.functions.IComputableFunction
import com.e1c.g5.treesql.internal.lang.functions.IFunctionConstComputationDependencies
import com.e1c.g5.treesql.internal.lang.functions.IFunctionTypeComputationDependencies
import com.e1c.g5.treesql.internal.lang.functions.TreeSqlFunction
import com.e1c.g5rt.bytes.ByteString
import com.e1c.g5rt.utils.common.BigDecimalUtil

object ByteSizeFunction : TreeSqlFunction(
  QueryTerms.SIZE_FUNCTION, FunctionSignature(listOf(
  FunctionParameterDeclaration(
    QueryParamTerms.VALUE,
    listOf(PrimitiveTypeNature.Binary, PrimitiveTypeNature.Null)
  )
))
), IComputableFunction {
  override fun getType(
    dependencies: IFunctionTypeComputationDependencies,
    node: FunctionExpression
  ): TypeMirrorDomain {
    // Nullability follows the first parameter. A nullable binary input gives a nullable size, and
    // a non-null input gives a non-null size.
    return TypeMirrorDomain.create(
      dependencies.typeMap,
      dependencies.typeCalculator.getExpressionType(dependencies.typeSystemContext, node.parameters.first()).isNullable,
      dependencies.typeMap.decimal,
      DecimalTypeDescriptor.INT_LIKE
    )
  }

  override val nodeDescription: IFunctionExpressionDescription
    get() = ByteSizeFunctionExpression.Description

  override val isExtension: Boolean
    get() = true

  override fun compute(
    dependencies: IFunctionConstComputationDependencies,
    node: FunctionExpression,
    arguments: List<Any?>
  ): Any? {
    // A null argument fails the safe cast and yields null. For example, a 5-byte string yields 5.
    return (arguments[0] as? ByteString)?.let { BigDecimalUtil.valueOf(it.size()) }
  }

}
