/*
 * Models the three kinds of field that a temp table declaration can hold as tree nodes. Each node
 * stores its values through delegated properties keyed by the objects in its Property holder. Each
 * class's companion Description lists those keys and builds an empty node through the private
 * constructor. The public constructor runs that blank constructor and then assigns through the
 * same delegates. accept hands the node to its own method of IQueryNodeVisitor. TypeDescription is
 * a plain value and not a node.
 */
package com.e1c.g5.treesql.ast.statements.supplementary

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.misc.TextPosition
import com.e1c.g5.datalayer.typemirrors.TypeDescriptor
import com.e1c.g5.datalayer.typemirrors.TypeMirror
import com.e1c.g5.treesql.ast.DataProperty
import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.IQueryNodeDescription
import com.e1c.g5.treesql.ast.NodeProperty
import com.e1c.g5.treesql.ast.QueryNodeBase
import com.e1c.g5.treesql.ast.QueryNodeDescriptionBase
import com.e1c.g5.treesql.ast.TypeDescriptorSignificance
import com.e1c.g5.treesql.ast.ValuePropertyMetadata
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/** A field of CREATE TEMP TABLE. */
interface IFieldDescription : IQueryNode {
    /**
     * Every field kind overrides this with a delegated var, so a field can be renamed after it is
     * built even though the interface only promises reading.
     */
    val name: ShortName
}

/** One of the types a field may hold, e.g. `String(10)`, and where it is written (not part of equality). */
class TypeDescription(val type: TypeMirror, val descriptor: TypeDescriptor?, val position: TextPosition?) {
    override fun equals(other: Any?): Boolean = other is TypeDescription && type == other.type && descriptor == other.descriptor

    /**
     * Uses the same two parts as equals, keeping equal descriptions in the same hash bucket. A
     * null descriptor hashes as 0 through Kotlin's nullable hashCode, so such a description hashes
     * to 31 * type.hashCode().
     */
    override fun hashCode(): Int = 31 * type.hashCode() + descriptor.hashCode()
}

/** `name type1, type2 ... [DEFAULT defaultValue]`: a stored field of one of [typeDescriptions]. */
class RegularFieldDescription private constructor() : QueryNodeBase(), IFieldDescription {
    /**
     * Delegates to the blank constructor first and then assigns each property. A node built here
     * therefore stores its values exactly as one obtained from createBlank and filled afterwards.
     */
    constructor(name: ShortName, typeDescriptions: List<TypeDescription>, defaultValue: IExpression?) : this() {
        this.name = name
        // toList takes a copy, so later changes to a mutable list the caller passed in do not
        // reach this node.
        this.typeDescriptions = typeDescriptions.toList()
        this.defaultValue = defaultValue
    }

    override var name: ShortName by Property.Name
    var typeDescriptions: List<TypeDescription> by Property.TypeDescriptions
    var defaultValue: IExpression? by Property.DefaultValue

    override val description: IQueryNodeDescription
        get() = Description

    /**
     * Double dispatch: the visitor learns the concrete class without a type check and returns its
     * own result type R.
     */
    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R = visitor.visitRegularFieldDescription(this, param)

    object Property {
        val Name = DataProperty<ShortName>("name")
        val TypeDescriptions = DataProperty<List<TypeDescription>>("typeDescriptions")
        // ValuePropertyMetadata makes ExpressionNatureListener treat the default expression as a
        // value, with NULL kept apart from FALSE, while the walk is inside this property. A null
        // here means no DEFAULT clause was given.
        val DefaultValue = NodeProperty<IExpression?>("defaultValue", ValuePropertyMetadata())
    }

    /**
     * The properties are listed in the order name, types, default. createBlank returns a node from
     * the private constructor with none of them assigned yet.
     */
    companion object Description : QueryNodeDescriptionBase(Property.Name, Property.TypeDescriptions, Property.DefaultValue) {
        override fun createBlank(): RegularFieldDescription = RegularFieldDescription()
    }
}

/** `name IDENTITY`: a field numbering the rows as they are inserted. */
class IdentityFieldDescription private constructor() : QueryNodeBase(), IFieldDescription {
    constructor(name: ShortName) : this() {
        this.name = name
    }

    override var name: ShortName by Property.Name

    override val description: IQueryNodeDescription
        get() = Description

    /**
     * Dispatches to the identity-specific visitor method; this node has no child expression, only
     * its name.
     */
    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R = visitor.visitIdentityFieldDescription(this, param)

    object Property {
        val Name = DataProperty<ShortName>("name")
    }

    companion object Description : QueryNodeDescriptionBase(Property.Name) {
        override fun createBlank(): IdentityFieldDescription = IdentityFieldDescription()
    }
}

/** `name AS expression`: a field computed from the other fields of the row. */
class ExpressionFieldDescription private constructor() : QueryNodeBase(), IFieldDescription {
    constructor(name: ShortName, expression: IExpression) : this() {
        this.name = name
        this.expression = expression
    }

    override var name: ShortName by Property.Name
    var expression: IExpression by Property.Expression

    override val description: IQueryNodeDescription
        get() = Description

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R = visitor.visitExpressionFieldDescription(this, param)

    object Property {
        val Name = DataProperty<ShortName>("name")
        // Non-null, because a computed field cannot exist without its expression. Unlike
        // RegularFieldDescription's DefaultValue, its metadata marks the type descriptor as
        // significant.
        val Expression = NodeProperty<IExpression>(
            "expression", ValuePropertyMetadata(typeDescriptorSignificance = TypeDescriptorSignificance.SIGNIFICANT)
        )
    }

    companion object Description : QueryNodeDescriptionBase(Property.Name, Property.Expression) {
        override fun createBlank(): ExpressionFieldDescription = ExpressionFieldDescription()
    }
}
