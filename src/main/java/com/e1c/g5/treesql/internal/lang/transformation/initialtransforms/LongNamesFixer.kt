/*
 * Turns a dotted NameExpression of two or more parts into a field, an attribute chain or an
 * enumeration constant. If the first part names a table in the enclosing scope, the first two
 * parts become a field of that table. Otherwise the whole name is tried as an enumeration item,
 * and failing that the first part becomes a field without a table. Any remaining parts are wrapped
 * around the result as attributes, the last part outermost.
 */
package com.e1c.g5.treesql.internal.lang.transformation.initialtransforms

import com.e1c.g5.datalayer.misc.DO_SLOW_CHECK
import com.e1c.g5.datalayer.typemirrors.spi.ITypeMirrorRegistry
import com.e1c.g5.treesql.ast.withoutParent
import com.e1c.g5.treesql.ast.withPosition
import com.e1c.g5.treesql.ast.expressions.AttributeExpression
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.StructureExpression
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.ast.expressions.value.FieldExpression
import com.e1c.g5.treesql.ast.expressions.value.NameExpression
import com.e1c.g5.treesql.ast.misc.asSynthetic
import com.e1c.g5.treesql.internal.lang.transformation.context.ScopeManager
import com.e1c.g5rt.types.IG5Type
import com.e1c.g5rt.types.utils.INamespaceContext
import com.e1c.g5rt.types.utils.QNames
import com.e1c.g5rt.utils.common.LangAlias
import java.util.ArrayDeque

/**
 |Treesql допускает следующие формы записи имени:
 |A1
 |J1.F2
 |J1.F2.ID
 |CatalogName.E1
 |CatalogName.E1.ID
 |PeriodicName.R1
 |PeriodicName.Period
 |PeriodicName.R1.ID
 |PeriodicName.Period.ID
 */
object LongNamesFixer {
    fun processName(scopeManager: ScopeManager, typeMirrorRegistry: ITypeMirrorRegistry<IG5Type>, namespaceContext: INamespaceContext,
                            ownerName: QNames?, langAlias: LangAlias, node: NameExpression): IExpression {
        if (DO_SLOW_CHECK) {
            // Single-part names do not belong here; this is checked only when slow checks are on.
            if (node.nameParts.singleOrNull() != null) throw IllegalStateException("")
        }

        // Parts are taken from the front as each one is turned into a node.
        val parts = ArrayDeque(node.nameParts)
        val enclosingScope = scopeManager.getEnclosingScope(node)
        val isJoin = enclosingScope.findTable(parts.first()) != null
        var result: IExpression = if (isJoin) {
            val joinName = parts.poll()
            // The non-null assertion relies on a field part following the table name.
            val fieldName = parts.poll()!!
            checkShortName(namespaceContext, node.position, fieldName)
            FieldExpression(joinName, fieldName).withPosition(node.position)
        }else{
            val enumItem =
                    EnumFixer.getEnumItem(typeMirrorRegistry, namespaceContext, ownerName, langAlias, node.nameParts, node.position)
            if (enumItem != null) {
                // The item must carry exactly one data value, which is wrapped in a synthetic
                // structure and returned without building attributes from the remaining parts.
                val enumConstant = ConstantExpression.Description.arbitrary(enumItem.data.single())
                return StructureExpression(enumItem.type, mutableListOf<IExpression>(enumConstant))
                    .asSynthetic().withPosition(node.position)
            }
            val fieldName = parts.poll()!!
            // The failure is returned, not thrown, so the enumeration lookup can run first.
            val exception = checkShortName(namespaceContext, node.position, fieldName, throwException = false)
            if (exception != null) {
                // If the field name is invalid, the enumeration lookup is repeated with the
                // default error message strategy before the field name's exception is thrown.
                EnumFixer.getEnumItem(typeMirrorRegistry, namespaceContext, ownerName, langAlias, node.nameParts, node.position,
                        messageStrategyGetter = EnumFixer.DEFAULT_ERROR_MESSAGE_STRATEGY_GETTER)
                throw exception.fillInStackTrace()
            }
            FieldExpression(null, fieldName).withPosition(node.position)
        }
        while (parts.isNotEmpty()) {
            // Example: J1.F2.ID with J1 a table gives FieldExpression(J1, F2) as the base of an
            // AttributeExpression for ID. withoutParent detaches the previous result before it
            // becomes the base.
            val part = parts.poll()!!
            checkShortName(namespaceContext, node.position, part)
            result = AttributeExpression(result.withoutParent(), part).withPosition(node.position)
        }
        return result
    }
}
