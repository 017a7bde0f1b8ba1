// Stand-in for the platform's data layer: only the members this library calls.
package com.e1c.g5.datalayer.mapping

import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeNature
import java.io.Serializable

/**
 * One kind of database column of a compound field: a part of the type id or the value column of a
 * primitive type nature. A field is stored in several slots, and each slot in several essences.
 */
interface IDbFieldEssence : Serializable {
    /**
     * Stable id used in texts and messages.
     */
    val textId: String

    /**
     * Suffix of the database column name, for example "S" gives the column "_S".
     */
    val namePostfix: String

    val isTypeIdPart: Boolean

    /**
     * Nature of the values the column holds; a type id part holds the type id in this nature.
     */
    val valueNature: PrimitiveTypeNature

    fun forSlot(slot: Int): SlotEssence = SlotEssence(slot, this)
}

/**
 * A column of a compound field: the essence inside the given slot.
 */
data class SlotEssence(val slot: Int, val essence: IDbFieldEssence) : Serializable {
    init {
        require(slot >= 0) { "Negative slot $slot" }
    }

    override fun toString(): String = "$slot:${essence.textId}"
}
