/*
 * Models a reference to a field, optionally qualified by a table alias, that linking later ties to
 * a concrete view field of a source. The constructor records the names and marks the node as
 * written by the user and not yet resolved. Linking fills linkedField with a LinkedField that
 * pairs the source and its field. The node implements IResolvableNode, so synthetic and resolved
 * can also be set through that interface, for example by asSynthetic.
 */
package com.e1c.g5.treesql.ast.expressions.value

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.views.IField
import com.e1c.g5.treesql.ast.DataProperty
import com.e1c.g5.treesql.ast.ExpressionNature
import com.e1c.g5.treesql.ast.SecondaryDataProperty
import com.e1c.g5.treesql.ast.expressions.ExpressionBase
import com.e1c.g5.treesql.ast.expressions.ExpressionDescriptionBase
import com.e1c.g5.treesql.ast.expressions.IExpressionDescription
import com.e1c.g5.treesql.ast.misc.IResolvableNode
import com.e1c.g5.treesql.ast.statements.IQueryFieldsSource
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * `tableAlias.field`, or a bare `field`. [linkedField] is the field it resolves to, set by linking.
 */
class FieldExpression private constructor() : ExpressionBase(), IResolvableNode {
    /**
     * Both flags start false, so a node built here counts as user-written and still to be
     * resolved; linkedField is left unset.
     */
    constructor(tableAlias: ShortName?, field: ShortName) : this() {
        this.tableAlias = tableAlias
        this.field = field
        this.synthetic = false
        this.resolved = false
    }

    var tableAlias: ShortName? by Property.TableAlias
    var field: ShortName by Property.Field
    /**
     * linkedField stays null until linking; code reading it before then must handle null.
     */
    var linkedField: LinkedField? by Property.LinkedField
    override var synthetic: Boolean by Property.Synthetic
    override var resolved: Boolean by Property.Resolved

    override val description: IExpressionDescription
        get() = Description

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R = visitor.visitFieldExpression(this, param)

    object Property {
        val TableAlias = DataProperty<ShortName?>("tableAlias")
        val Field = DataProperty<ShortName>("field")
        // LinkedField is the only SecondaryDataProperty here, so as secondary data it is copied by
        // deepCopyRaw only when withSecondaryData is true.
        val LinkedField = SecondaryDataProperty<LinkedField?>("linkedField")
        val Synthetic = DataProperty<Boolean>("synthetic")
        val Resolved = DataProperty<Boolean>("resolved")
    }

    companion object Description : ExpressionDescriptionBase(
        ExpressionNature.VALUE, Property.TableAlias, Property.Field, Property.LinkedField, Property.Synthetic, Property.Resolved
    ) {
        override fun createBlank(): FieldExpression = FieldExpression()
    }
}

/**
 * The [field] of the view of the source [table] a field expression resolves to.
 */
data class LinkedField(val table: IQueryFieldsSource, val field: IField)
