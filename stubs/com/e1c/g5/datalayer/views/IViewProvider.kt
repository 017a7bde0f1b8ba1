// Stand-in for the platform's data layer: only the members this library calls.
package com.e1c.g5.datalayer.views

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.types.IReferenceType
import com.e1c.g5rt.types.utils.QNames
import com.e1c.g5rt.utils.common.LangAlias

/**
 * Finds views by name.
 */
interface IViewProvider {
    fun getAllViews(): List<INamedView>

    /**
     * The views whose names fit [name] (see [INamedView.nameFits]); an unqualified name may find
     * views of several namespaces.
     */
    fun findView(ownerName: QNames?, name: LongName): List<INamedView>

    fun findView(type: IReferenceType): IReferenceView?

    /**
     * Like [findView], but a provider may explain why a name cannot be looked up.
     */
    fun findViewWithDiagnostic(ownerName: QNames?, name: LongName): FindViewResult =
        FindViewResult.Success(findView(ownerName, name))

    /**
     * The single view with the name; among several, the one named exactly so. Throws
     * IllegalArgumentException if there is none or the name stays ambiguous.
     */
    fun getView(name: LongName): INamedView = findView(null, name).let {
        it.singleOrNull() ?: it.singleOrNull { view -> LangAlias.entries.any { alias -> view.getName(alias) == name } }
        ?: throw IllegalArgumentException(
            if (it.isEmpty()) "View $name not found" else "View name $name is ambiguous: ${it.size} views found"
        )
    }

    sealed class FindViewResult {
        class Success(val views: List<INamedView>) : FindViewResult()

        class Error(val diagnostic: String) : FindViewResult()
    }
}
