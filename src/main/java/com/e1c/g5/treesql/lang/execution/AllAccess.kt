/*
 * Grants every operation on every view and defines no read predicates, so checkPrivilegeGranted
 * never throws when given this object.
 */
package com.e1c.g5.treesql.lang.execution

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.ShortName

/** Реализация [IAccessControl], предоставляющая доступ ко всем таблицам. */
object AllAccess : IAccessControl {
  override fun isPrivilegeGranted(view: LongName, operation: ViewOperation): Boolean = true
  /**
   * Always throws, since hasReadPredicate reports false for every view and there is no predicate
   * to return.
   */
  override fun getReadPredicate(view: LongName): ProtectionPredicate {
    throw IllegalStateException()
  }

  override fun hasReadPredicate(view: LongName): Boolean {
    return false
  }

  override fun getReadPredicateArguments(): Map<ShortName, Any> {
    return emptyMap()
  }

  override fun getCachePartition(): AccessControlCachePartition {
    return AccessControlCachePartition.REGULAR
  }
}
