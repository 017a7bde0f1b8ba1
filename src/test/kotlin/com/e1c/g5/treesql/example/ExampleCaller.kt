package com.e1c.g5.treesql.example

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.typemirrors.BaseValueConverter
import com.e1c.g5.datalayer.typemirrors.TypeMirror
import com.e1c.g5.datalayer.typemirrors.g5.G5_TYPE_MAP
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeNature
import com.e1c.g5.datalayer.typemirrors.spi.ITypeMirrorRegistry
import com.e1c.g5.datalayer.types.IReferenceType
import com.e1c.g5.datalayer.types.TypeDomain
import com.e1c.g5.datalayer.views.IField
import com.e1c.g5.datalayer.views.INamedView
import com.e1c.g5.datalayer.views.IReferenceView
import com.e1c.g5.datalayer.views.ITableView
import com.e1c.g5.datalayer.views.IViewProvider
import com.e1c.g5.datalayer.views.impl.FieldData
import com.e1c.g5.datalayer.views.impl.ViewBase
import com.e1c.g5rt.types.IG5Type
import com.e1c.g5rt.types.base.BooleanG5Type
import com.e1c.g5rt.types.base.DateG5Type
import com.e1c.g5rt.types.base.NullG5Type
import com.e1c.g5rt.types.base.NumberG5Type
import com.e1c.g5rt.types.base.StringG5Type
import com.e1c.g5rt.types.utils.QNames
import java.math.BigDecimal
import org.threeten.bp.LocalDate

/** The caller's part: a table of the data layer's own view classes. */
class TableView(override val name: LongName, fields: List<FieldData>) : ViewBase(fields), ITableView {
    override val keyFields: List<IField> get() = emptyList()
}

fun field(name: String, vararg types: IG5Type, stringLength: Int = 0) =
    FieldData(ShortName.unqualified(name), ShortName.unqualified(name), TypeDomain(types.toSet(), stringLength))

/** The caller's part: the views the example's queries read. */
class InMemoryViewProvider(private val views: List<INamedView>) : IViewProvider {
    override fun getAllViews(): List<INamedView> = views

    override fun findView(ownerName: QNames?, name: LongName): List<INamedView> = views.filter { it.nameFits(ownerName, name) }

    override fun findView(type: IReferenceType): IReferenceView? = null
}

val PRODUCTS = TableView(LongName.unqualified("Products"), listOf(
    field("Name", StringG5Type, stringLength = 50),
    field("Price", NumberG5Type),
    field("Added", DateG5Type, NullG5Type),
))

val ORDERS = TableView(LongName.unqualified("Orders"), listOf(
    field("Product", StringG5Type, stringLength = 50),
    field("Quantity", NumberG5Type),
))

/** The caller's part: the runtime's standard primitive types mirrored in G5_TYPE_MAP. */
object ExampleTypeMirrorRegistry : ITypeMirrorRegistry<IG5Type> {
    private val natures = mapOf<IG5Type, PrimitiveTypeNature>(
        NullG5Type to PrimitiveTypeNature.Null,
        BooleanG5Type to PrimitiveTypeNature.Boolean,
        NumberG5Type to PrimitiveTypeNature.Decimal,
        StringG5Type to PrimitiveTypeNature.String,
        DateG5Type to PrimitiveTypeNature.LocalDate,
    )

    override val typeMap = G5_TYPE_MAP

    override fun findTypeMirror(hostType: IG5Type): TypeMirror? = natures[hostType]?.let { G5_TYPE_MAP[it] }

    override fun getHostType(typeMirror: TypeMirror): IG5Type =
        natures.entries.first { G5_TYPE_MAP[it.value] == typeMirror }.key
}

/** The caller's part: host values are already base values, apart from Int numbers. */
object ExampleBaseValueConverter : BaseValueConverter<IG5Type>(ExampleTypeMirrorRegistry) {
    override fun getHostType(hostValue: Any): IG5Type? = when (hostValue) {
        is Boolean -> BooleanG5Type
        is Number -> NumberG5Type
        is String -> StringG5Type
        is LocalDate -> DateG5Type
        else -> null
    }

    override fun convertToBase(hostValue: Any, typeMirror: TypeMirror): Any? =
        if (hostValue is Int) BigDecimal.valueOf(hostValue.toLong()) else hostValue
}

val VIEW_PROVIDER = InMemoryViewProvider(listOf(PRODUCTS, ORDERS))
