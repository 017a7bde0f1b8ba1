// Stand-in for the platform's data layer: only the members this library calls.
package com.e1c.g5.datalayer.views.impl

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.misc.createNamespaceAwareRegistry
import com.e1c.g5.datalayer.views.IField
import com.e1c.g5.datalayer.views.IView

/**
 * A view whose fields are made from [fields] data. A field whose type domain has no types (its type
 * is unknown) is rejected unless [allowUnknownType].
 */
abstract class ViewBase(fields: List<FieldData>, val allowUnknownType: Boolean = false) : IView {
    private val fieldsData: List<FieldData> = fields.toList()

    init {
        if (!allowUnknownType) {
            fieldsData.firstOrNull { it.typeDomain.types.isEmpty() }?.let {
                throw IllegalArgumentException("Type of field ${it.name} is unknown")
            }
        }
    }

    /**
     * Made on first use, so that subclasses are fully constructed when their fields get them.
     */
    override val fields: List<IField> by lazy { fieldsData.map { it.toField(this) } }

    private val fieldsByName by lazy { this.fields.createNamespaceAwareRegistry { field, alias -> field.getName(alias) } }

    override fun findField(name: ShortName): List<IField> = fieldsByName[name].orEmpty()

    override fun equals(other: Any?): Boolean =
        this === other || other != null && other.javaClass == javaClass &&
            (other as ViewBase).let { allowUnknownType == it.allowUnknownType && fieldsData == it.fieldsData }

    override fun hashCode(): Int = fieldsData.hashCode()
}
