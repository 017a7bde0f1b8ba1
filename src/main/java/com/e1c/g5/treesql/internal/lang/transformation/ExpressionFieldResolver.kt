/*
 * Turns a reference to an expression field into the expression that defines it, rewritten to point
 * at the table the reference was linked to. resolve links the reference with the field linker and
 * fetches the field's defining expression from the field expression provider. It then replaces the
 * placeholder alias FIELD_EXPRESSION_TABLE_ALIAS with the linked table's alias. The companion
 * functions build a fresh resolver for each call, so no state is kept between calls.
 */
package com.e1c.g5.treesql.internal.lang.transformation

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.views.IExpressionField
import com.e1c.g5.datalayer.views.IViewProvider
import com.e1c.g5.treesql.IParameterCachingBoundContainer
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.value.FieldExpression
import com.e1c.g5.treesql.ast.withPosition
import com.e1c.g5.treesql.internal.lang.schema.FIELD_EXPRESSION_TABLE_ALIAS
import com.e1c.g5.treesql.internal.lang.schema.IFieldExpressionProvider
import com.e1c.g5.treesql.internal.lang.transformation.compound.ITypeSystemContext
import com.e1c.g5.treesql.internal.lang.transformation.context.TableAliasGenerator
import com.e1c.g5.treesql.internal.lang.transformation.context.linking.FieldLinker
import com.e1c.g5rt.utils.common.LangAlias

internal class ExpressionFieldResolver private constructor(
    private val viewProvider: IViewProvider,
    private val fieldExpressionProvider: IFieldExpressionProvider,
    private val parameterBoundContainer: IParameterCachingBoundContainer,
    private val fieldLinker: FieldLinker,
    private val tableAliasGenerator: TableAliasGenerator,
    private val langAlias: LangAlias
) {

    /**
     * Returns null when the linked field is not an expression field. Otherwise the linked table
     * must have an alias, and the result takes the reference's text position.
     */
    fun resolve(typeSystemContext: ITypeSystemContext, expression: FieldExpression): IExpression? {
        val linkedField = fieldLinker.getLinkedField(typeSystemContext, expression)
        return (linkedField.field as? IExpressionField)?.let { getExpression(it, linkedField.table.alias!!).withPosition(expression.position) }
    }

    /**
     * also hands back the provider's expression itself after replaceTableAliases has run on it;
     * any value that call returns is ignored.
     */
    fun getExpression(field: IExpressionField, alias: ShortName): IExpression =
        fieldExpressionProvider.getExpression(viewProvider, parameterBoundContainer, field).also {
            replaceTableAliases(tableAliasGenerator, langAlias, it, FIELD_EXPRESSION_TABLE_ALIAS, alias)
        }

    companion object {
        fun resolve(
            viewProvider: IViewProvider,
            fieldExpressionProvider: IFieldExpressionProvider,
            parameterBoundContainer: IParameterCachingBoundContainer,
            fieldLinker: FieldLinker,
            tableAliasGenerator: TableAliasGenerator,
            langAlias: LangAlias,

            typeSystemContext: ITypeSystemContext,
            expression: FieldExpression
        ): IExpression? = ExpressionFieldResolver(
            viewProvider,
            fieldExpressionProvider,
            parameterBoundContainer,
            fieldLinker,
            tableAliasGenerator,
            langAlias
        ).resolve(typeSystemContext, expression)


        /**
         * Path for callers that already hold the expression field and table alias; the field
         * linker only fills the constructor and is not used on this path.
         */
        fun getExpression(
            viewProvider: IViewProvider,
            fieldExpressionProvider: IFieldExpressionProvider,
            parameterBoundContainer: IParameterCachingBoundContainer,
            fieldLinker: FieldLinker,
            tableAliasGenerator: TableAliasGenerator,
            langAlias: LangAlias,

            field: IExpressionField,
            alias: ShortName
        ): IExpression = ExpressionFieldResolver(
            viewProvider,
            fieldExpressionProvider,
            parameterBoundContainer,
            fieldLinker,
            tableAliasGenerator,
            langAlias
        ).getExpression(field, alias)
    }
}
