/*
 * Contract for query validators: validate checks any node, validateSelectList a SELECT statement's
 * list, both with a type system context.
 */
package com.e1c.g5.treesql.internal.lang.validation

import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.statements.SelectStatement
import com.e1c.g5.treesql.internal.lang.transformation.compound.ITypeSystemContext

internal interface IQueryNodeValidator {
    fun validate(typeSystemContext: ITypeSystemContext, node: IQueryNode)

    fun validateSelectList(typeSystemContext: ITypeSystemContext, node: SelectStatement)
}
