/*
 * Turns result fields and their slicing info into column mappings. For each field and slot, it
 * maps each essence to a DbColumn with a sequential index and an alias, then pairs that list with
 * the field's allTypes. Each generate call creates one DbColumnsGenerator that owns the running
 * index and name translator, so indexes and alias control span only that call. The two lists are
 * walked in lockstep and must have equal length.
 */
package com.e1c.g5.treesql.internal.lang.transformation.compound

import com.e1c.g5.datalayer.mapping.IDbFieldEssence
import com.e1c.g5.datalayer.misc.NameTranslatorWithUniquenessControl
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.views.IField
import com.e1c.g5.treesql.lang.execution.ColumnMapping
import com.e1c.g5.treesql.lang.execution.DbColumn

/**
 * Slot 0 has no slot part: with postfix "x", slot 0 gives "_x" and slot 2 gives "_2_x".
 */
internal fun getSlotEssencePostfix(slot: Int, essence: IDbFieldEssence): String {
    val slotPart =
        if (slot == 0) ""
        else "${slot}_"

    return "_$slotPart${essence.namePostfix}"
}

internal object ResultMapper {
    fun generate(
        fields: List<IField>,
        columnsInfo: List<ColumnSlicingInfo>
    ): List<ColumnMapping> {
        val dbColumns = DbColumnsGenerator().generateDbColumns(fields, columnsInfo)
        val result = ArrayList<ColumnMapping>(columnsInfo.size)
        val slicingInfos = columnsInfo.iterator()
        val columns = dbColumns.iterator()
        // Both lists are expected to have the same length
        while (slicingInfos.hasNext() && columns.hasNext())
            result.add(ColumnMapping(slicingInfos.next().allTypes, columns.next()))
        // Any element left in either iterator fails this require with IllegalArgumentException
        // naming the longer side.
        require(!slicingInfos.hasNext() && !columns.hasNext()) {
            if (slicingInfos.hasNext()) "[first] longer then [second]" else "[second] longer then [first]"
        }
        return result
    }

    private class DbColumnsGenerator {
        /**
         * Incremented once per essence across all fields and slots, so indexes run 0, 1, 2… in
         * field, slot, essence order.
         */
        private var nextDbColumnIndex = 0
        private val nameTranslator = NameTranslatorWithUniquenessControl()

        fun generateDbColumns(
            fields: List<IField>,
            columnsInfo: List<ColumnSlicingInfo>
        ): List<List<Map<IDbFieldEssence, DbColumn>>> {
            val result = ArrayList<List<Map<IDbFieldEssence, DbColumn>>>(fields.size)
            val fieldIterator = fields.iterator()
            val slicingInfos = columnsInfo.iterator()
            // Both lists are expected to have the same length
            while (fieldIterator.hasNext() && slicingInfos.hasNext()) {
                val field = fieldIterator.next()
                val slicingInfo = slicingInfos.next()
                result.add(generateDbColumns(field.name, slicingInfo.essences))
            }
            require(!fieldIterator.hasNext() && !slicingInfos.hasNext()) {
                if (fieldIterator.hasNext()) "[first] longer then [second]" else "[second] longer then [first]"
            }
            return result
        }

        private fun generateDbColumns(
            columnAlias: ShortName,
            essences: List<List<IDbFieldEssence>>
        ): List<Map<IDbFieldEssence, DbColumn>> = essences.mapIndexed { slot, slotEssences ->
            slotEssences.associateWith { essence ->
                DbColumn(nextDbColumnIndex++, generateColumnAlias(columnAlias, slot, essence))
            }
        }

        /**
         * The translated field name comes first, then the slot/essence postfix; one translator
         * instance serves every field of the call.
         */
        private fun generateColumnAlias(alias: ShortName, slot: Int, essence: IDbFieldEssence): String =
            nameTranslator.translate(alias, "Field") +
                    getSlotEssencePostfix(slot, essence)
    }
}
