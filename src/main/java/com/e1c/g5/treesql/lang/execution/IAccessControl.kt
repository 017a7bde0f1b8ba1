package com.e1c.g5.treesql.lang.execution

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.ShortName

/**
 * контроль прав доступа к данным:
 *  проверка привилегий для представления
 *  и получение условия доступа на чтение для представления
 */
interface IAccessControl {

    /**
     * проверяет, выдана ли привилегия на операцию с представлением
     */
    fun isPrivilegeGranted(view: LongName, operation: ViewOperation): Boolean

    /**
     * возвращает условие доступа на чтение для данного представления
     */
    fun getReadPredicate(view: LongName): ProtectionPredicate

    /**
     * Есть ли для данного представления условие доступа
     */
    fun hasReadPredicate(view: LongName): Boolean

    /**
     * возвращает аргументы для условия доступа
     */
    fun getReadPredicateArguments(): Map<ShortName, Any>

    /**
     * возвращает раздел кеша для контроля доступа
     */
    fun getCachePartition(): AccessControlCachePartition

}
