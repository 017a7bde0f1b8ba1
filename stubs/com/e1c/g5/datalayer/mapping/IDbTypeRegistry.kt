// Stand-in for the platform's data layer: only the members this library calls.
package com.e1c.g5.datalayer.mapping

import com.e1c.g5.datalayer.typemirrors.TypeMirror

/**
 * Database identities of types: the value stored in the type column of a compound field.
 */
interface IDbTypeRegistry {
    /**
     * Equal ids mean the same type; the order of ids is the order of types in the database.
     * Throws IllegalArgumentException for a type without a database id (see [isTransientType]).
     */
    fun getDbTypeId(type: TypeMirror): String

    /**
     * A transient type exists only while a query runs, so values of type "type" naming it cannot
     * be stored in persistent tables.
     */
    fun isTransientType(type: TypeMirror): Boolean
}
