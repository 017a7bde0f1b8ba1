/*
 * Validator that accepts every node: validateSelectList and validate both return without checks or
 * exceptions, for callers that need an IQueryNodeValidator but no validation.
 */
package com.e1c.g5.treesql.internal.lang.validation

import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.statements.SelectStatement
import com.e1c.g5.treesql.internal.lang.transformation.compound.ITypeSystemContext

internal object FakeQueryNodeValidator : IQueryNodeValidator {
    override fun validateSelectList(typeSystemContext: ITypeSystemContext, node: SelectStatement) {
    }

    override fun validate(typeSystemContext: ITypeSystemContext, node: IQueryNode) {
    }
}
