/*
 * Keeps temporary tables created during processing in a private list placed in front of a base
 * view provider, so lookups see both while the base provider is never changed. Every IViewProvider
 * call goes to a compound provider that create builds over the temp-table list and the base
 * provider. Adding, removing and resetting change only the temp-table list, and reset drops all
 * added tables at once.
 */
package com.e1c.g5.treesql.internal.lang.transformation

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.TextPosition
import com.e1c.g5.datalayer.misc.TreeSqlValidationException
import com.e1c.g5.datalayer.types.IReferenceType
import com.e1c.g5.datalayer.views.INamedView
import com.e1c.g5.datalayer.views.IReferenceView
import com.e1c.g5.datalayer.views.ITempTableView
import com.e1c.g5.datalayer.views.IViewProvider
import com.e1c.g5.datalayer.views.impl.CompoundViewProvider
import com.e1c.g5.treesql.internal.lang.messages
import com.e1c.g5rt.types.utils.QNames

/**
 * Объединяет базовый провайдер и мета для динамически созданных временных таблиц.
 *
 * При этом в базовый провайдер данные о новых таблицах не добавляются.
 */
internal class DumbTempTablesViewProvider private constructor(
    private val impl: IViewProvider,
    private val tempTableOnlyProvider: TempTableOnlyProvider,
    private val disableTempTableNameUniqueCheck: Boolean
) : IViewProvider by impl {

    /**
     * Throwing form of addViewWithDiagnostic: a name clash becomes a TreeSqlValidationException at
     * the given position.
     */
    fun addView(view: ITempTableView, position: TextPosition?) {
        when (val result = addViewWithDiagnostic(view)) {
            is ModifyViewsResult.Error -> throw TreeSqlValidationException(position, result.diagnostic)
            ModifyViewsResult.Success -> Unit
        }
    }

    /**
     * With the check disabled, only other temp tables count as clashes, so a temp table may share
     * its name with a base view. Otherwise the compound lookup also rejects a name the base
     * provider already uses.
     */
    fun addViewWithDiagnostic(view: ITempTableView): ModifyViewsResult {
        val existingViews = if (disableTempTableNameUniqueCheck)
            tempTableOnlyProvider.findView(ownerName = null, name = view.name)
        else
            findView(ownerName = null, name = view.name)
        if (existingViews.isNotEmpty()) {
            return ModifyViewsResult.Error(messages.table_already_exists(view.name))
        }

        tempTableOnlyProvider.views.add(view)
        return ModifyViewsResult.Success
    }

    fun removeView(name: LongName, ignoreNotFound: Boolean = false) {
        // Only the temp-table list is searched, so base-provider views can never be removed here.
        val existingViews = (tempTableOnlyProvider.views).filter { it.nameFits(ownerName = null, name) }
        when (existingViews.size) {
            0 -> if (!ignoreNotFound) throw IllegalStateException("Batch temp table $name not found")
            1 -> {
                val removed = existingViews.single()
                if (!tempTableOnlyProvider.views.remove(removed)) {
                    error("Failed to remove view ${removed.name}")
                }
            }
            else -> error("Multiple views found by name $name")
        }
    }

    fun reset() {
        tempTableOnlyProvider.views.clear()
    }

    companion object {
        fun create(baseProvider: IViewProvider, disableTempTableNameUniqueCheck: Boolean): DumbTempTablesViewProvider {
            val tempTablesOnlyProvider = TempTableOnlyProvider()
            val compoundProvider = CompoundViewProvider(tempTablesOnlyProvider, baseProvider, disableTempTableNameUniqueCheck = true)
            return DumbTempTablesViewProvider(compoundProvider, tempTablesOnlyProvider, disableTempTableNameUniqueCheck)
        }
    }

    private class TempTableOnlyProvider : IViewProvider {
        val views = mutableListOf<ITempTableView>()
        /**
         * The temp-table list cannot list all its views; only lookups by name answer, and a lookup
         * by reference type always finds nothing.
         */
        override fun getAllViews(): List<INamedView> = throw UnsupportedOperationException()

        override fun findView(ownerName: QNames?, name: LongName): List<INamedView> =
            views.filter { it.nameFits(ownerName, name) }
        override fun findView(type: IReferenceType): IReferenceView? = null
    }

    /**
     * Outcome of adding a view; Error carries the message text of the table-already-exists
     * diagnostic.
     */
    internal sealed class ModifyViewsResult {
        object Success: ModifyViewsResult()
        class Error(val diagnostic: String): ModifyViewsResult()
    }
}
