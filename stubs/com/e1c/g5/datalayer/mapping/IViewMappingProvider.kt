// Stand-in for the platform's data layer: only the members this library calls.
package com.e1c.g5.datalayer.mapping

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.ShortName

/**
 * Database table of a named view and the columns of its fields.
 */
class ViewMapping(val tableName: String, private val fields: Map<ShortName, FieldMapping>) {
    fun findFieldMapping(name: ShortName): FieldMapping? = fields[name]
}

interface IViewMappingProvider {
    /**
     * Throws IllegalArgumentException when the view has no mapping.
     */
    fun getMapping(viewName: LongName): ViewMapping
}
