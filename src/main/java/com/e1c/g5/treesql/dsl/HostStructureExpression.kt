package com.e1c.g5.treesql.dsl

import com.e1c.g5.treesql.ast.DataProperty
import com.e1c.g5.treesql.ast.ExpressionNature
import com.e1c.g5.treesql.ast.NodesProperty
import com.e1c.g5.treesql.ast.ValuePropertyMetadata
import com.e1c.g5.treesql.ast.expressions.ExpressionBase
import com.e1c.g5.treesql.ast.expressions.ExpressionDescriptionBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.IExpressionDescription
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor
import com.e1c.g5rt.types.IG5Type

/**
 * A structure value built in code, typed by a host structure type. [fieldValues] go in the order
 * of the type's fields. The initial transforms turn it into a StructureExpression of the type's
 * mirror.
 */
class HostStructureExpression private constructor() : ExpressionBase() {
    /**
     * The public constructor. The private no-argument one is used only by createBlank, which
     * leaves both properties to be filled later.
     */
    constructor(structureType: IG5Type, fieldValues: List<IExpression>) : this() {
        this.structureType = structureType
        // Adds the list's elements to the node's own list, so later changes to the argument list
        // do not reach the node.
        this.fieldValues.addAll(fieldValues)
    }

    var structureType: IG5Type by Property.StructureType
    /**
     * Order matters: the value at position i is for field i of structureType.
     */
    val fieldValues: MutableList<IExpression> by Property.FieldValues

    override val description: IExpressionDescription
        get() = Description

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R =
        visitor.visitHostStructureExpression(this, param)

    object Property {
        val StructureType = DataProperty<IG5Type>("structureType")
        val FieldValues = NodesProperty<IExpression>("fieldValues", ValuePropertyMetadata())
    }

    /**
     * Both properties are listed in the description as well as delegated to above. The nature is
     * VALUE.
     */
    companion object Description : ExpressionDescriptionBase(ExpressionNature.VALUE, Property.StructureType, Property.FieldValues) {
        override fun createBlank(): HostStructureExpression = HostStructureExpression()
    }
}
