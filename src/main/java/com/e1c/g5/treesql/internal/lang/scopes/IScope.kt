package com.e1c.g5.treesql.internal.lang.scopes

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.misc.TextPosition
import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.expressions.value.LinkedField
import com.e1c.g5.treesql.ast.statements.IQueryFieldsSource
import com.e1c.g5.treesql.internal.lang.transformation.compound.ITypeSystemContext

/**
 * Контекст, в котором может быть использовано имя
 */
interface IScope {

    /**
     * Родительский контекст для данного
     */
    val parent: IScope?

    val externalScope: IScope?

    /**
     * Вложенные контексты в данный контекст-инициализатор. Нужно для поиска имен/таблиц в них, в случае отсутствия в основной выборке
     */
    val children: Sequence<IScope>

    /**
     * Children are searched before the external scope, so a name found in a nested context shadows
     * one from the outer query.
     */
    val availableScopes: Sequence<IScope>
        get() = children + (externalScope?.let { sequenceOf(it) } ?: emptySequence())

    /** Узел, который отвечает за текущий контекст.
     * Для корневого контекста - это IQueryNode, в остальных местах (например, в SELECT <initializer> FROM ... WHERE ...)
     * это выражение данного инициализатора (сам SelectExpressionFragment в примере) */
    val node: IQueryNode

    fun hasTable(table: IQueryFieldsSource): Boolean

    /**
     * Поиск таблицы в данном контексте. Ищет только по собственному alias
     */
    fun findTable(alias: ShortName): IQueryFieldsSource?

    /**
     * получение таблицы в данном контексте
     */
    fun getTable(
        typeSystemContext: ITypeSystemContext,
        alias: ShortName,
        onlyTables: Boolean,
        errorPosition: TextPosition?
    ): IQueryFieldsSource

    /**
     * Поиск неквалифицированного поля в данном контексте
     */
    fun findUnqualifiedField(
        typeSystemContext: ITypeSystemContext,
        name: ShortName,
        filterByNamespaceContext: Boolean
    ): LinkedField? {
        // Candidates are gathered before the alias check, but the sequence is lazy, so nothing is
        // resolved if the name turns out to be a table alias.
        val fields = getCandidateUnqualifiedFields(typeSystemContext, name, filterByNamespaceContext)
        // A name that is also a table alias in this scope is treated as the table, so no
        // unqualified field is returned for it.
        if (findTable(name) != null) {
            return null
        }
        // Zero or several candidates both give null; ambiguous names are never resolved to an
        // arbitrary field.
        return fields.singleOrNull()
    }

    fun getCandidateUnqualifiedFields(
        typeSystemContext: ITypeSystemContext,
        name: ShortName,
        filterByNamespaceContext: Boolean
    ): Sequence<LinkedField>

    /**
     * сброс кеша для Scope, для которых искали во внешнем контексте.
     */
    fun resetExternalScopeCache()
}
