/*
 * Adds a virtual view and a table part to the example's views. CheapProducts has the fields of
 * Products plus one number parameter, MaxPrice. The processing provider answers for that name by
 * turning a read of it into a read of Products with a predicate on Price. Invoices is keyed by
 * Ref, and its table part Invoices.Lines points at an invoice through Owner.
 */
package com.e1c.g5.treesql.example

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.views.IField
import com.e1c.g5.datalayer.views.IMultipleField
import com.e1c.g5.datalayer.views.IMultipleFieldView
import com.e1c.g5.datalayer.views.ITableView
import com.e1c.g5.datalayer.views.IView
import com.e1c.g5.datalayer.views.IVirtualView
import com.e1c.g5.datalayer.views.impl.Field
import com.e1c.g5.datalayer.views.impl.FieldData
import com.e1c.g5.datalayer.views.impl.ViewBase
import com.e1c.g5.treesql.ast.expressions.CompareExpression
import com.e1c.g5.treesql.ast.expressions.CompareOperator
import com.e1c.g5.treesql.ast.expressions.value.FieldExpression
import com.e1c.g5.treesql.ast.misc.deepCopy
import com.e1c.g5.treesql.ast.statements.supplementary.VirtualTableParameter
import com.e1c.g5.treesql.virtualview.ITableWithPredicateVirtualViewProcessing
import com.e1c.g5.treesql.virtualview.IVirtualViewProcessing
import com.e1c.g5.treesql.virtualview.IVirtualViewProcessingProvider
import com.e1c.g5rt.types.base.NumberG5Type
import com.e1c.g5rt.types.base.StringG5Type

/** The caller's part: a view computed from parameter values. */
class VirtualView(override val name: LongName, fields: List<FieldData>, override val parameters: List<IVirtualView.Parameter>) :
    ViewBase(fields), IVirtualView

/** `CheapProducts(MaxPrice)`: the products cheaper than MaxPrice. */
val CHEAP_PRODUCTS = VirtualView(LongName.unqualified("CheapProducts"), PRODUCTS.fields.map { it.toData() },
    listOf(IVirtualView.Parameter.Value(ShortName.unqualified("MaxPrice"), setOf(NumberG5Type), false)))

/** The caller's part: reads CheapProducts(MaxPrice) AS A as Products AS A WHERE A.Price < MaxPrice. */
object CheapProductsProcessing : ITableWithPredicateVirtualViewProcessing {
    // The call requires exactly one parameter, or single() throws. The predicate takes a deep copy
    // of the argument's value, not the argument node itself. For example, CheapProducts(100) AS A
    // becomes Products with A.Price < 100.
    override fun process(
        context: IVirtualViewProcessing.IProcessingContext,
        alias: ShortName,
        parameters: List<VirtualTableParameter>,
    ) = ITableWithPredicateVirtualViewProcessing.Result(
        PRODUCTS.name,
        CompareExpression(CompareOperator.LESS, FieldExpression(alias, ShortName.unqualified("Price")), parameters.single().value.deepCopy()!!),
    )
}

/**
 * Only CheapProducts gets a processing, matched by nameFits with no owner; every other name gives
 * null.
 */
object ExampleVirtualViewProcessingProvider : IVirtualViewProcessingProvider {
    override fun findProcessing(viewName: LongName): IVirtualViewProcessing? =
        if (CHEAP_PRODUCTS.nameFits(null, viewName)) CheapProductsProcessing else null
}

/** The caller's part: a table whose rows are identified by the key field `Ref`. */
class KeyedTableView(override val name: LongName, fields: List<FieldData>) : ViewBase(fields), ITableView {
    /**
     * The key field is looked up by name on each access.
     */
    override val keyFields: List<IField> get() = listOf(getField(ShortName.unqualified("Ref")))
}

/** The caller's part: a table part whose rows refer to the row of [owningMultipleField]'s table by `Owner`. */
class TablePartView(override val name: LongName, override val owningMultipleField: IMultipleField, fields: List<FieldData>) :
    ViewBase(fields), IMultipleFieldView {
    /**
     * Owner is the field in each line that holds the value of the invoice's Ref; both fields are
     * numbers.
     */
    override val containerField: IField get() = getField(ShortName.unqualified("Owner"))
}

/**
 * A plain field of a view that is also marked as an IMultipleField; Invoices.Lines uses one on
 * INVOICES as its owning field.
 */
class MultipleField(view: IView, data: FieldData) : Field(view, data), IMultipleField

val INVOICES = KeyedTableView(LongName.unqualified("Invoices"), listOf(
    field("Ref", NumberG5Type),
    field("Customer", StringG5Type, stringLength = 50),
))

/** `Invoices.Lines`, the lines of an invoice. */
val INVOICE_LINES = TablePartView(LongName.unqualified("Invoices.Lines"), MultipleField(INVOICES, field("Lines", NumberG5Type)), listOf(
    field("Owner", NumberG5Type),
    field("Product", StringG5Type, stringLength = 50),
))

/**
 * Neither Items nor the reference views are listed here.
 */
val VIRTUAL_VIEW_PROVIDER = InMemoryViewProvider(listOf(PRODUCTS, ORDERS, CHEAP_PRODUCTS, INVOICES, INVOICE_LINES))
