// Stand-in for the platform's data layer: only the members this library calls.
package com.e1c.g5.datalayer.mapping.typemapping

import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeNature

/**
 * Converts a value of one primitive type nature into the form its database column stores.
 */
interface IValueDbConverter {
    fun convertToDb(value: Any?): Any?
}

interface IValueDbConverterProvider {
    fun getConverter(nature: PrimitiveTypeNature): IValueDbConverter
}
