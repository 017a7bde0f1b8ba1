/*
 * Resolves views and fields to database table and column names through the view mapping provider.
 * A column is looked up by field, slot and essence in the private getFieldDbName, which throws
 * IllegalArgumentException when the mapping has no column for that combination. The insert and
 * update helpers resolve each field essence of a statement this way. They then check that the
 * number of names equals the number of listed fields or values.
 */
package com.e1c.g5.treesql.internal.lang.transformation

import com.e1c.g5.datalayer.mapping.IDbFieldEssence
import com.e1c.g5.datalayer.mapping.IViewMappingProvider
import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.views.IField
import com.e1c.g5.datalayer.views.INamedView
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.DbFieldExpression
import com.e1c.g5.treesql.ast.statements.IInsertStatement
import com.e1c.g5.treesql.ast.statements.UpdateStatement
import com.e1c.g5.treesql.lang.transformation.context.getFieldMapping

class NameTerminator(
    private val viewMappingProvider: IViewMappingProvider
) {

    fun getFieldDbName(node: DbFieldExpression): String {
        return getFieldDbName(node.field, node.slot, node.essence)
    }

    fun getDbTableName(viewName: LongName): String {
        return viewMappingProvider.getMapping(viewName).tableName
    }

    fun getInsertFields(statement: IInsertStatement): List<String> {
        // checkNotNull throws IllegalStateException when the statement has no field essences.
        val fieldEssences = checkNotNull(statement.fieldEssences)
        val resultNames = fieldEssences
            .map { getFieldDbName(it.field, it.slotEssence.slot, it.slotEssence.essence) }
            .toMutableList()
        // Fails with IllegalStateException when the counts differ, for example three listed fields
        // but only two resolved essences.
        check(statement.fields.size == resultNames.size) // Fields  should have mapping
        return resultNames
    }

    fun getUpdateFields(statement: UpdateStatement): List<String> {
        val fieldEssences = checkNotNull(statement.fieldEssences)
        val resultNames = fieldEssences
            .map { getFieldDbName(it.field, it.slotEssence.slot, it.slotEssence.essence) }
            .toMutableList()
        check(statement.fieldValues.size == resultNames.size) // Fields  should have mapping
        return resultNames
    }

    private fun getFieldDbName(field: IField, slot: Int, essence: IDbFieldEssence): String {
        // Looks up the column by slot, then by essence; a missing entry raises
        // IllegalArgumentException naming the field, its view, the essence and the slot.
        return viewMappingProvider.getFieldMapping(field).dbFields[slot][essence]
            ?: throw IllegalArgumentException("Field ${field.name} (${(field.view as INamedView).name}) mapping for ${essence.textId} in slot $slot not found")
    }
}
