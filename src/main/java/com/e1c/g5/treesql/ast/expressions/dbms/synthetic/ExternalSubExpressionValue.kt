/*
 * Defines two value expression nodes that refer to an external sub-expression only by the name it
 * was registered under. One stands for the sub-expression's whole value; the other stands for a
 * single column of it, picked by slot and essence. Neither node holds the sub-expression itself,
 * so the name must match the registered one for it to be found. Both store their properties
 * through delegates in their Property objects, list them in their Description companions and
 * dispatch accept to their own visitor method.
 */
package com.e1c.g5.treesql.ast.expressions.dbms.synthetic

import com.e1c.g5.datalayer.mapping.IDbFieldEssence
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.ast.DataProperty
import com.e1c.g5.treesql.ast.ExpressionNature
import com.e1c.g5.treesql.ast.expressions.ExpressionBase
import com.e1c.g5.treesql.ast.expressions.ExpressionDescriptionBase
import com.e1c.g5.treesql.ast.expressions.IExpressionDescription
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * The value of the external sub-expression registered under [name].
 */
class ExternalSubExpressionValue private constructor() : ExpressionBase() {
    /**
     * name is not nullable; it is the only way this node locates its sub-expression.
     */
    constructor(name: ShortName) : this() {
        this.name = name
    }

    var name: ShortName by Property.Name

    override val description: IExpressionDescription
        get() = Description

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R = visitor.visitExternalSubExpressionValue(this, param)

    object Property {
        val Name = DataProperty<ShortName>("name")
    }

    companion object Description : ExpressionDescriptionBase(ExpressionNature.VALUE, Property.Name) {
        override fun createBlank(): ExternalSubExpressionValue = ExternalSubExpressionValue()
    }
}

/**
 * One column ([slot], [essence]) of a sliced external sub-expression, registered under [name].
 */
class ExternalSubExpressionSlice private constructor() : ExpressionBase() {
    /**
     * The slot and essence pair picks one column of the sliced sub-expression. Unlike
     * DbFieldExpression there is no table alias, so the name alone locates the source.
     */
    constructor(name: ShortName, slot: Int, essence: IDbFieldEssence) : this() {
        this.name = name
        this.slot = slot
        this.essence = essence
    }

    var name: ShortName by Property.Name
    var slot: Int by Property.Slot
    var essence: IDbFieldEssence by Property.Essence

    override val description: IExpressionDescription
        get() = Description

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R = visitor.visitExternalSubExpressionSlice(this, param)

    object Property {
        val Name = DataProperty<ShortName>("name")
        val Slot = DataProperty<Int>("slot")
        val Essence = DataProperty<IDbFieldEssence>("essence")
    }

    companion object Description : ExpressionDescriptionBase(ExpressionNature.VALUE, Property.Name, Property.Slot, Property.Essence) {
        override fun createBlank(): ExternalSubExpressionSlice = ExternalSubExpressionSlice()
    }
}
