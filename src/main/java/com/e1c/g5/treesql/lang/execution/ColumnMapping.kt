/*
 * For a set of type mirrors, maps each field essence to a database column in every slot.
 */
package com.e1c.g5.treesql.lang.execution

import com.e1c.g5.datalayer.mapping.IDbFieldEssence
import com.e1c.g5.datalayer.typemirrors.TypeMirror
import java.io.Serializable

/**
 * Маппинг колонок для составной сущности
 */
data class ColumnMapping(
  val types: Set<TypeMirror>,
  val columnSlots: List<Map<IDbFieldEssence, DbColumn>>
) : Serializable {
  /**
   * Construction throws IllegalArgumentException if either collection is empty.
   */
  init {
    require(types.isNotEmpty())
    require(columnSlots.isNotEmpty())
  }
}
