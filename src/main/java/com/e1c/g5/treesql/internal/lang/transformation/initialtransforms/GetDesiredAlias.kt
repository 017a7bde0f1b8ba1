/*
 * Derives a column name from an expression. A field, or a chain of attributes over a field, gives
 * their plain names joined without separators. A NameExpression gives its parts joined, and
 * anything else gives the default field alias in the language.
 */
package com.e1c.g5.treesql.internal.lang.transformation.initialtransforms

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.ast.expressions.AttributeExpression
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.value.FieldExpression
import com.e1c.g5.treesql.ast.expressions.value.NameExpression
import com.e1c.g5.treesql.domain.QueryTerms
import com.e1c.g5rt.utils.common.LangAlias

fun getDesiredAlias(expression: IExpression, alias: LangAlias): ShortName {
    var currentExpression = expression
    var currentAlias = ""

    while (true)
        when (currentExpression) {
            is FieldExpression -> {
                currentAlias = currentExpression.field.namePlain + currentAlias
                break
            }
            is AttributeExpression -> {
                // Each name is prepended while walking inwards: F with attribute A, then B, gives
                // B, then AB, then FAB. A chain ending in something other than a field drops these
                // names and takes the default alias.
                currentAlias = currentExpression.attribute.namePlain + currentAlias
                currentExpression = currentExpression.baseExpression
            }
            is NameExpression -> return ShortName.unqualified(currentExpression.nameParts.joinToString("") { it.namePlain })
            else -> return ShortName.unqualified(QueryTerms.DEFAULT_FIELD_ALIAS.inLang(alias))
        }

    return ShortName.unqualified(currentAlias)
}
