package com.e1c.g5.treesql.example

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.typemirrors.StructuralTypeMirror
import com.e1c.g5.datalayer.typemirrors.TypeMirror
import com.e1c.g5.datalayer.typemirrors.g5.G5_TYPE_MAP
import com.e1c.g5.datalayer.typemirrors.spi.ITypeMirrorRegistry
import com.e1c.g5.datalayer.types.IReferenceType
import com.e1c.g5.datalayer.views.IField
import com.e1c.g5.datalayer.views.INamedView
import com.e1c.g5.datalayer.views.IReferenceView
import com.e1c.g5.datalayer.views.IViewProvider
import com.e1c.g5.datalayer.views.IViewSortInfo
import com.e1c.g5.datalayer.views.impl.FieldData
import com.e1c.g5.datalayer.views.impl.ViewBase
import com.e1c.g5rt.types.G5TypeSpec
import com.e1c.g5rt.types.IG5Type
import com.e1c.g5rt.types.base.NullG5Type
import com.e1c.g5rt.types.base.NumberG5Type
import com.e1c.g5rt.types.base.StringG5Type
import com.e1c.g5rt.types.utils.QNames
import com.e1c.g5rt.utils.common.Term

/** The caller's part: the type of references to the rows of Categories. */
object CategoryRefG5Type : IReferenceType {
    /**
     * viewName ties this type to Categories, the view ReferenceViewProvider returns for it.
     */
    override val spec = G5TypeSpec(QNames("app", Term.term("CategoryRef", "СсылкаКатегории")), "app::CategoryRef")
    override val viewName: LongName = LongName.unqualified("Categories")
}

/** The caller's part: a table of references, ordered by default by [orderFields]. */
class ReferenceTableView(
    override val name: LongName,
    fields: List<FieldData>,
    override val referenceType: IReferenceType,
    private val orderFields: List<String>,
) : ViewBase(fields), IReferenceView, IViewSortInfo {
    /**
     * The reference field is the first field, so Ref must stay first in the field list.
     */
    override val referenceField: IField get() = fields.first()

    /**
     * Looked up on each access; every name in orderFields must be a field of the view.
     */
    override val defaultOrderFields: List<IField> get() = orderFields.map { getField(ShortName.unqualified(it)) }
}

/** Categories are ordered by their title, then by the reference itself. */
val CATEGORIES = ReferenceTableView(CategoryRefG5Type.viewName, listOf(
    field("Ref", CategoryRefG5Type),
    field("Title", StringG5Type, stringLength = 50),
), CategoryRefG5Type, listOf("Title", "Ref"))

/** Articles refer to categories; Owner holds a category or a number. */
val ARTICLES = TableView(LongName.unqualified("Articles"), listOf(
    field("Code", NumberG5Type),
    field("Category", CategoryRefG5Type, NullG5Type),
    field("Owner", CategoryRefG5Type, NumberG5Type),
))

/**
 * Both registry methods compare with this single instance, so the mirror must be reused, not
 * rebuilt.
 */
val CATEGORY_REF_MIRROR = StructuralTypeMirror.Reference(G5_TYPE_MAP.typeSystemId, LongName.unqualified("CategoryRef"),
    LongName.unqualified("СсылкаКатегории"), emptyList(), CategoryRefG5Type.viewName)

/** The caller's part: [ExampleTypeMirrorRegistry] plus the category reference. */
object ReferenceTypeMirrorRegistry : ITypeMirrorRegistry<IG5Type> {
    override val typeMap = G5_TYPE_MAP

    // Only the category reference is added; every other type goes to ExampleTypeMirrorRegistry.
    override fun findTypeMirror(hostType: IG5Type): TypeMirror? =
        if (hostType == CategoryRefG5Type) CATEGORY_REF_MIRROR else ExampleTypeMirrorRegistry.findTypeMirror(hostType)

    override fun getHostType(typeMirror: TypeMirror): IG5Type =
        if (typeMirror == CATEGORY_REF_MIRROR) CategoryRefG5Type else ExampleTypeMirrorRegistry.getHostType(typeMirror)
}

/** The caller's part: the views of articles and categories, references found by their type. */
object ReferenceViewProvider : IViewProvider {
    private val views = listOf<INamedView>(ARTICLES, CATEGORIES)

    override fun getAllViews(): List<INamedView> = views

    override fun findView(ownerName: QNames?, name: LongName): List<INamedView> = views.filter { it.nameFits(ownerName, name) }

    /**
     * ARTICLES is not a reference view, so only CATEGORIES can match; an unknown type gives null.
     */
    override fun findView(type: IReferenceType): IReferenceView? = views.filterIsInstance<IReferenceView>().firstOrNull { it.referenceType == type }
}
