package com.e1c.g5.treesql.ast.expressions.dbms.synthetic

import com.e1c.g5.treesql.ast.DataProperty
import com.e1c.g5.treesql.ast.ExpressionNature
import com.e1c.g5.treesql.ast.NodeProperty
import com.e1c.g5.treesql.ast.expressions.ExpressionBase
import com.e1c.g5.treesql.ast.expressions.ExpressionDescriptionBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.IExpressionDescription
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * A border between type systems: [externalExpression] is in the type system of the external
 * connection [id] when [externalToMain] (and its value comes into the main one), otherwise it is
 * main code inside an external part.
 */
class ExternalExpression private constructor() : ExpressionBase() {
    /**
     * id names the external connection; externalToMain chooses which side of the border
     * externalExpression is on.
     */
    constructor(id: Int, externalToMain: Boolean, externalExpression: IExpression) : this() {
        this.id = id
        this.externalToMain = externalToMain
        this.externalExpression = externalExpression
    }

    var id: Int by Property.Id
    /**
     * When false, externalExpression is main code inside an external part, not external code.
     */
    var externalToMain: Boolean by Property.ExternalToMain
    var externalExpression: IExpression by Property.ExternalExpression

    override val description: IExpressionDescription
        get() = Description

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R = visitor.visitExternalExpression(this, param)

    object Property {
        val Id = DataProperty<Int>("id")
        val ExternalToMain = DataProperty<Boolean>("externalToMain")
        val ExternalExpression = NodeProperty<IExpression>("externalExpression")
    }

    /**
     * The node is a VALUE whichever way externalToMain points.
     */
    companion object Description : ExpressionDescriptionBase(ExpressionNature.VALUE, Property.Id, Property.ExternalToMain, Property.ExternalExpression) {
        override fun createBlank(): ExternalExpression = ExternalExpression()
    }
}
