// Stand-in for the platform's data layer: only the members this library calls.
package com.e1c.g5.datalayer.mapping

import java.io.Serializable

/**
 * Database columns of a view field: for each slot, the column name of each essence stored there.
 */
data class FieldMapping(val dbFields: List<Map<IDbFieldEssence, String>>) : Serializable {
    init {
        require(dbFields.isNotEmpty()) { "Field mapping without slots" }
    }
}
