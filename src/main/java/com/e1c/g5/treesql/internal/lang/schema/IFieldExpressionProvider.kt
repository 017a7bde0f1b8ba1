/*
 * Supplies query expressions for data-layer fields. It produces one expression for an expression
 * field and a default expression for a table field, both built against a view provider and a
 * parameter-caching bound container.
 */
package com.e1c.g5.treesql.internal.lang.schema

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.views.IExpressionField
import com.e1c.g5.datalayer.views.ITableField
import com.e1c.g5.datalayer.views.IViewProvider
import com.e1c.g5.treesql.IParameterCachingBoundContainer
import com.e1c.g5.treesql.ast.expressions.IExpression

interface IFieldExpressionProvider {
    fun getExpression(
        viewProvider: IViewProvider,
        parameterBoundContainer: IParameterCachingBoundContainer,
        field: IExpressionField
    ): IExpression

    fun getDefaultExpression(
        viewProvider: IViewProvider,
        parameterBoundContainer: IParameterCachingBoundContainer,
        field: ITableField,
        fieldsWithTerminalValues: Set<ShortName>
    ): IExpression
}
