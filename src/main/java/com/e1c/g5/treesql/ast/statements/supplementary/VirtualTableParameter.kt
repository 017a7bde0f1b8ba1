package com.e1c.g5.treesql.ast.statements.supplementary

import com.e1c.g5.datalayer.views.IVirtualView
import com.e1c.g5.treesql.ast.IQueryNodeDescription
import com.e1c.g5.treesql.ast.NodeProperty
import com.e1c.g5.treesql.ast.QueryNodeBase
import com.e1c.g5.treesql.ast.QueryNodeDescriptionBase
import com.e1c.g5.treesql.ast.SecondaryDataProperty
import com.e1c.g5.treesql.ast.ValuePropertyMetadata
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * A parameter of a virtual view in the FROM list: `View(value1, , value3)`; a skipped parameter has
 * no [value]. [declaration] is the view's parameter it gives, once the view is known.
 */
class VirtualTableParameter private constructor() : QueryNodeBase() {
    /**
     * A null value stands for a skipped parameter, such as the second one in `View(value1, ,
     * value3)`. The declaration stays unset here.
     */
    constructor(value: IExpression?) : this() {
        this.value = value
    }

    var value: IExpression? by Property.Value
    /**
     * Null until the view is known and this parameter is matched to one of its declared
     * parameters.
     */
    var declaration: IVirtualView.Parameter? by Property.Declaration

    override val description: IQueryNodeDescription
        get() = Description

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R = visitor.visitVirtualTableParameter(this, param)

    object Property {
        // Walked as a value expression whenever it is present.
        val Value = NodeProperty<IExpression?>("value", ValuePropertyMetadata())
        // The declaration is secondary data, not a child node, so the walk does not enter it.
        val Declaration = SecondaryDataProperty<IVirtualView.Parameter?>("declaration")
    }

    companion object Description : QueryNodeDescriptionBase(Property.Value, Property.Declaration) {
        override fun createBlank(): VirtualTableParameter = VirtualTableParameter()
    }
}
