// Stand-in for the platform's data layer: only the members this library calls.
package com.e1c.g5.datalayer.views.impl

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.types.IReferenceType
import com.e1c.g5.datalayer.views.INamedView
import com.e1c.g5.datalayer.views.IReferenceView
import com.e1c.g5.datalayer.views.IViewProvider
import com.e1c.g5rt.types.utils.QNames

/**
 * Asks [providers] in turn. A view name found in several providers is an error, unless
 * [disableTempTableNameUniqueCheck]: then the views of the first provider that finds the name
 * shadow those of the others.
 */
class CompoundViewProvider(
    vararg providers: IViewProvider,
    private val disableTempTableNameUniqueCheck: Boolean = false,
) : IViewProvider {
    private val providers = providers.toList()

    override fun getAllViews(): List<INamedView> = providers.flatMap { it.getAllViews() }

    override fun findView(ownerName: QNames?, name: LongName): List<INamedView> =
        if (disableTempTableNameUniqueCheck)
            providers.firstNotNullOfOrNull { provider -> provider.findView(ownerName, name).ifEmpty { null } }.orEmpty()
        else
            providers.flatMap { it.findView(ownerName, name) }

    override fun findView(type: IReferenceType): IReferenceView? = providers.firstNotNullOfOrNull { it.findView(type) }

    override fun findViewWithDiagnostic(ownerName: QNames?, name: LongName): IViewProvider.FindViewResult {
        if (!disableTempTableNameUniqueCheck) {
            // Views of one name in several providers, e.g. a temp table named as a table
            val clash = providers.flatMap { provider -> provider.findView(ownerName, name).map { it.name }.distinct() }
                .groupingBy { it }.eachCount().entries.firstOrNull { it.value > 1 }
            if (clash != null)
                return IViewProvider.FindViewResult.Error("Table name \"${clash.key}\" is not unique")
        }
        return IViewProvider.FindViewResult.Success(findView(ownerName, name))
    }
}
