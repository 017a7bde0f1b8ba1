/*
 * Builds a value of a structural type from child expressions, one per field, in the type's field
 * order. Besides the usual properties, it carries a fieldExpression flag that has no delegated
 * field. The flag is read through isFieldExpression and written only with setFieldExpression.
 */
package com.e1c.g5.treesql.ast.expressions

import com.e1c.g5.datalayer.typemirrors.StructuralTypeMirror
import com.e1c.g5.treesql.ast.DataProperty
import com.e1c.g5.treesql.ast.ExpressionNature
import com.e1c.g5.treesql.ast.NodesProperty
import com.e1c.g5.treesql.ast.ValuePropertyMetadata
import com.e1c.g5.treesql.ast.misc.IResolvableNode
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * A value of the structural type [structureType]; [fieldValues] go in the order of its fields.
 */
class StructureExpression private constructor() : ExpressionBase(), IResolvableNode {
    /**
     * Only this constructor sets synthetic and resolved to false; a node from createBlank leaves
     * them to whoever fills it.
     */
    constructor(structureType: StructuralTypeMirror, fieldValues: List<IExpression>) : this() {
        this.structureType = structureType
        this.fieldValues.addAll(fieldValues)
        this.synthetic = false
        this.resolved = false
    }

    var structureType: StructuralTypeMirror by Property.StructureType
    val fieldValues: MutableList<IExpression> by Property.FieldValues
    override var synthetic: Boolean by Property.Synthetic
    override var resolved: Boolean by Property.Resolved

    /** True for a structure that is the whole expression of an expression field. */
    val isFieldExpression: Boolean
        get() = getValueData(Property.FieldExpression) == true

    /**
     * Stores the flag through setValueData. isFieldExpression compares the stored value with true,
     * so anything other than true, null included, reads as false.
     */
    fun setFieldExpression(fieldExpression: Boolean) = setValueData(Property.FieldExpression, fieldExpression)

    override val description: IExpressionDescription
        get() = Description

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R = visitor.visitStructureExpression(this, param)

    object Property {
        val StructureType = DataProperty<StructuralTypeMirror>("structureType")
        val FieldValues = NodesProperty<IExpression>("fieldValues", ValuePropertyMetadata())
        val FieldExpression = DataProperty<Boolean>("fieldExpression")
        val Synthetic = DataProperty<Boolean>("synthetic")
        val Resolved = DataProperty<Boolean>("resolved")
    }

    companion object Description : ExpressionDescriptionBase(
        ExpressionNature.VALUE, Property.StructureType, Property.FieldValues, Property.FieldExpression, Property.Synthetic, Property.Resolved
    ) {
        override fun createBlank(): StructureExpression = StructureExpression()
    }
}
