/*
 * Rewrites a select statement in place so that untyped null columns get an explicit type. For each
 * database column in the mappings, it checks whether the select item's type domain is exactly the
 * null type. If so, it wraps that column in every union part in a cast to the field's database
 * type mirror.
 */
package com.e1c.g5.treesql.internal.lang.transformation.compound

import com.e1c.g5.datalayer.typemirrors.dbms.DB_TYPE_MAP
import com.e1c.g5.datalayer.typemirrors.dbms.DbTypeMirrorRegistry
import com.e1c.g5.treesql.ast.withoutParent
import com.e1c.g5.treesql.ast.expressions.CastExpression
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.ast.statements.ExpressionSelectListItem
import com.e1c.g5.treesql.ast.statements.SelectStatement
import com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation.ITypeCalculator
import com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation.descriptorForNullCast
import com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation.getSelectItemTypeDomain
import com.e1c.g5.treesql.lang.execution.ColumnMapping

/**
 * Добавить явные приведения к null константам при потенциальной неопределенности типа
 */
internal fun addCastsToConstNulls(
    typeSystemContext: ITypeSystemContext,
    typeCalculator: ITypeCalculator,
    statement: SelectStatement,
    mappings: List<ColumnMapping>
) {
    for (mapping in mappings)
        for (slot in mapping.columnSlots)
            for ((essence, column) in slot) {
                val slotTypeDomain = getSelectItemTypeDomain(typeSystemContext, typeCalculator, statement, column.index)
                // singleOrNull is null for an empty or multi-type domain, so only a domain holding
                // exactly the null mirror triggers the casts.
                if (slotTypeDomain.types.singleOrNull() == DbTypeMirrorRegistry.typeMap.null_) {
                    val fieldTypeMirror = DB_TYPE_MAP[essence.valueNature]
                    val castDescriptor = descriptorForNullCast(fieldTypeMirror)
                    for (unionPart in statement.unionParts) {
                        // The same index is rewritten in every union part so all branches agree on
                        // the cast type; a non-ExpressionSelectListItem there fails the as-cast.
                        val selectItem = unionPart.selectList[column.index] as ExpressionSelectListItem
                        val expression = selectItem.expression
                        // An expression with side effects is detached and kept inside the cast so
                        // it still runs; otherwise a fresh null constant replaces it.
                        selectItem.expression = CastExpression(
                            if (expression.hasSideEffect()) expression.withoutParent()
                            else ConstantExpression.Description.nullConst(), fieldTypeMirror, castDescriptor
                        )
                    }
                }
            }
}
