/*
 * Defines the pair of nodes that pack several value expressions into one database value and read
 * one component back, plus the per-component type node both of them use. DbPackExpression holds
 * the packed values alongside a list of PackComponentDescription nodes giving the type of each.
 * DbExtractExpression holds a pack expression, its own description list and the index of the
 * wanted component. Each class keeps its state through delegates in its Property object, lists
 * them in its Description companion and dispatches accept to its own visitor method.
 */
package com.e1c.g5.treesql.ast.expressions.dbms.synthetic

import com.e1c.g5.datalayer.typemirrors.TypeDescriptor
import com.e1c.g5.datalayer.typemirrors.TypeMirror
import com.e1c.g5.treesql.ast.DataProperty
import com.e1c.g5.treesql.ast.ExpressionNature
import com.e1c.g5.treesql.ast.IQueryNodeDescription
import com.e1c.g5.treesql.ast.NodeProperty
import com.e1c.g5.treesql.ast.NodesProperty
import com.e1c.g5.treesql.ast.QueryNodeBase
import com.e1c.g5.treesql.ast.QueryNodeDescriptionBase
import com.e1c.g5.treesql.ast.ValuePropertyMetadata
import com.e1c.g5.treesql.ast.expressions.ExpressionBase
import com.e1c.g5.treesql.ast.expressions.ExpressionDescriptionBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.IExpressionDescription
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * Several [values] packed into one database value; [packDescription] gives the type of each.
 */
class DbPackExpression private constructor() : ExpressionBase() {
    /**
     * The lists are filled with addAll because the delegated lists are read-only properties.
     * values and packDescription are meant to match one to one by position, but the constructor
     * does not compare their sizes.
     */
    constructor(values: List<IExpression>, packDescription: List<PackComponentDescription>) : this() {
        this.values.addAll(values)
        this.packDescription.addAll(packDescription)
    }

    val values: MutableList<IExpression> by Property.Values
    val packDescription: MutableList<PackComponentDescription> by Property.PackDescription

    override val description: IExpressionDescription
        get() = Description

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R = visitor.visitDbPackExpression(this, param)

    object Property {
        val Values = NodesProperty<IExpression>("values", ValuePropertyMetadata())
        val PackDescription = NodesProperty<PackComponentDescription>("packDescription")
    }

    companion object Description : ExpressionDescriptionBase(ExpressionNature.VALUE, Property.Values, Property.PackDescription) {
        override fun createBlank(): DbPackExpression = DbPackExpression()
    }
}

/**
 * The component [index] (0-based) of the value [pack] made by a [DbPackExpression] with the same
 * [packDescription].
 */
class DbExtractExpression private constructor() : ExpressionBase() {
    /**
     * index is 0-based into packDescription, so in a pack of three components the last one is
     * index 2. The constructor does not check it against the list size.
     */
    constructor(pack: IExpression, packDescription: List<PackComponentDescription>, index: Int) : this() {
        this.pack = pack
        // The descriptions are added to this node's own list, which must describe the pack the
        // same way as the DbPackExpression that built it.
        this.packDescription.addAll(packDescription)
        this.index = index
    }

    var pack: IExpression by Property.Pack
    val packDescription: MutableList<PackComponentDescription> by Property.PackDescription
    var index: Int by Property.Index

    override val description: IExpressionDescription
        get() = Description

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R = visitor.visitDbExtractExpression(this, param)

    object Property {
        // Pack is declared with ValuePropertyMetadata, like the values of DbPackExpression, while
        // Index is plain data.
        val Pack = NodeProperty<IExpression>("pack", ValuePropertyMetadata())
        val PackDescription = NodesProperty<PackComponentDescription>("packDescription")
        val Index = DataProperty<Int>("index")
    }

    companion object Description : ExpressionDescriptionBase(ExpressionNature.VALUE, Property.Pack, Property.PackDescription, Property.Index) {
        override fun createBlank(): DbExtractExpression = DbExtractExpression()
    }
}

/**
 * The type of one component of a packed value: [type] with an optional [descriptor].
 */
class PackComponentDescription private constructor() : QueryNodeBase() {
    /**
     * descriptor may be null; type is always required.
     */
    constructor(type: TypeMirror, descriptor: TypeDescriptor?) : this() {
        this.type = type
        this.descriptor = descriptor
    }

    var type: TypeMirror by Property.Type
    var descriptor: TypeDescriptor? by Property.Descriptor

    override val description: IQueryNodeDescription
        get() = Description

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R = visitor.visitPackComponentDescription(this, param)

    object Property {
        val Type = DataProperty<TypeMirror>("type")
        val Descriptor = DataProperty<TypeDescriptor?>("descriptor")
    }

    /**
     * This is a plain query node, not an expression, so its Description extends
     * QueryNodeDescriptionBase and carries no ExpressionNature.
     */
    companion object Description : QueryNodeDescriptionBase(Property.Type, Property.Descriptor) {
        override fun createBlank(): PackComponentDescription = PackComponentDescription()
    }
}
