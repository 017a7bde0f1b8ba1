// Stand-in for the platform's data layer: only the members this library calls.
package com.e1c.g5.datalayer.views

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.types.IReferenceType
import com.e1c.g5.datalayer.types.TypeDomain
import com.e1c.g5.datalayer.views.impl.FieldData
import com.e1c.g5rt.types.IG5Type
import com.e1c.g5rt.types.utils.IHaveVisibilityScope
import com.e1c.g5rt.types.utils.QNames
import com.e1c.g5rt.utils.common.LangAlias

/**
 * A source of rows with typed fields: a table, a view, a subquery or a temp table.
 */
interface IView {
    val fields: List<IField>

    /**
     * The fields named so in any language; an unqualified name also finds the fields of every
     * namespace. An empty list means there is no such field.
     */
    fun findField(name: ShortName): List<IField>

    /**
     * Throws IllegalArgumentException unless exactly one field has the name.
     */
    fun getField(name: ShortName): IField = findField(name).let {
        it.singleOrNull() ?: throw IllegalArgumentException(
            if (it.isEmpty()) "Field $name not found" else "Field name $name is ambiguous: ${it.size} fields found"
        )
    }
}

interface IField : IHaveVisibilityScope {
    override val name: ShortName
    val nameRu: ShortName
    val typeDomain: TypeDomain
    val view: IView

    fun getName(alias: LangAlias): ShortName = when (alias) {
        LangAlias.English -> name
        LangAlias.Russian -> nameRu
    }

    /**
     * The data to build an equal field of another view.
     */
    fun toData(): FieldData
}

/**
 * A computed field: its value is the expression [expressionText] over the other fields of the view.
 */
interface IExpressionField : IField {
    val expressionText: String
}

/**
 * What a table field takes when an insert gives it no value.
 */
sealed class DefaultFieldValue {
    data class Constant(val value: Any?) : DefaultFieldValue()

    /**
     * An expression over the other fields of the same row.
     */
    data class Expression(val text: String) : DefaultFieldValue()
}

/**
 * A stored field of a table; null [defaultValue] means no default.
 */
interface ITableField : IField {
    val defaultValue: DefaultFieldValue?
}

/**
 * A field that holds rows of its own, such as a table part; its rows form an [IMultipleFieldView].
 */
interface IMultipleField : IField

interface INamedView : IView {
    val name: LongName
    val nameRu: LongName get() = name

    fun getName(alias: LangAlias): LongName = when (alias) {
        LangAlias.English -> name
        LangAlias.Russian -> nameRu
    }

    /**
     * Whether [name] names the view in some language; an unqualified name fits a view of any
     * namespace. The owner does not narrow the match here: callers prefer the owner's views
     * afterwards (see filterByNsAndOwner).
     */
    fun nameFits(ownerName: QNames?, name: LongName): Boolean =
        LangAlias.entries.any { getName(it).let { own -> own == name || own.toUnqualified() == name } }
}

/**
 * A persistent table.
 */
interface ITableView : INamedView {
    val keyFields: List<IField>
}

/**
 * The table of a reference type: each row is the object a reference points at.
 */
interface IReferenceView : ITableView {
    val referenceType: IReferenceType

    /**
     * The field that holds the reference to the row itself.
     */
    val referenceField: IField

    override val keyFields: List<IField> get() = listOf(referenceField)
}

/**
 * The rows of a multiple field of another view, such as the rows of a table part.
 */
interface IMultipleFieldView : INamedView {
    val owningMultipleField: IMultipleField

    /**
     * The field of this view that refers to the row of the owning view.
     */
    val containerField: IField
}

/**
 * A temp table created by a query batch.
 */
interface ITempTableView : INamedView

/**
 * A view whose set of fields is not fixed.
 */
interface INoSqlView : INamedView

/**
 * A view whose rows are computed from parameter values given in the query.
 */
interface IVirtualView : INamedView {
    val parameters: List<Parameter>

    sealed class Parameter {
        abstract val name: ShortName

        /**
         * A value parameter of the types [type]; a constant one cannot refer to fields of other
         * tables of the query.
         */
        data class Value(override val name: ShortName, val type: Set<IG5Type>, val isConstant: Boolean) : Parameter()
    }
}

/**
 * The order of rows a view has when a query orders by a reference to it.
 */
interface IViewSortInfo {
    val defaultOrderFields: List<IField>
}

/**
 * The field with the name of its view, if any, e.g. "Products.Price".
 */
fun IField.getFullPresentation(alias: LangAlias): String =
    ((view as? INamedView)?.let { it.getName(alias).fullName + "." } ?: "") + getName(alias).fullName

/**
 * The name under which a temp table keeps the value of the parameter [name] used by its
 * expression fields, so that parameters of different tables do not clash.
 */
fun getTempTableParameterName(viewName: LongName, name: ShortName): ShortName =
    ShortName.fromParts(name.namespace, "${viewName.fullName}.${name.namePlain}")
