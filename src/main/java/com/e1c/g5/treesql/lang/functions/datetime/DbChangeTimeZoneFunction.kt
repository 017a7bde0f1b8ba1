/*
 * Declares a ChangeTimeZone function whose result type is a local date-time. Its signature lists
 * no parameters, and it does not implement IComputableFunction, so this code gives it a type but
 * no constant computation.
 */
package com.e1c.g5.treesql.lang.functions.datetime

import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.ast.expressions.IFunctionExpressionDescription
import com.e1c.g5.treesql.internal.lang.functions.FunctionSignature
import com.e1c.g5.treesql.internal.lang.functions.IFunctionTypeComputationDependencies
import com.e1c.g5.treesql.internal.lang.functions.TreeSqlFunction

object DbChangeTimeZoneFunction :
    TreeSqlFunction(
        name = "ChangeTimeZone",
        signature = FunctionSignature(
            parameters = emptyList()
        )
    ) {
    override val nodeDescription: IFunctionExpressionDescription
        get() = DbChangeTimeZoneFunctionExpression.Description

    override fun getType(
        dependencies: IFunctionTypeComputationDependencies,
        node: FunctionExpression
    ): TypeMirrorDomain {
        // Nullability follows the type of the node's first parameter. node.parameters.first()
        // throws NoSuchElementException on a node with no parameters, so the node must carry at
        // least one.
        return TypeMirrorDomain.create(
            typeMap = dependencies.typeMap,
            isNullable = dependencies.typeCalculator.getExpressionType(
                typeSystemContext = dependencies.typeSystemContext,
                expression = node.parameters.first()
            ).isNullable,
            baseTypeMirror = dependencies.typeMap.localDateTime
        )
    }
}
