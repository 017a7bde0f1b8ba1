/*
 * Represents, in the pg package, reading one named element of a JSONB value as a value node. Only
 * jsonbObject is a child node. The field name, the target TypeMirror, its optional descriptor and
 * the nullable flag are plain data, so jsonbObject is the node's only subexpression.
 * DbJsonbBuildObjectExpression builds the kind of value read here.
 */
package com.e1c.g5.treesql.ast.expressions.dbms.pg

import com.e1c.g5.datalayer.typemirrors.TypeDescriptor
import com.e1c.g5.datalayer.typemirrors.TypeMirror
import com.e1c.g5.treesql.ast.DataProperty
import com.e1c.g5.treesql.ast.ExpressionNature
import com.e1c.g5.treesql.ast.NodeProperty
import com.e1c.g5.treesql.ast.ValuePropertyMetadata
import com.e1c.g5.treesql.ast.expressions.ExpressionBase
import com.e1c.g5.treesql.ast.expressions.ExpressionDescriptionBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.IExpressionDescription
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * The element [fieldName] of the JSONB value [jsonbObject], read as a [type] with an optional
 * [descriptor]; [nullable] tells whether the element may be null.
 */
class DbGetJsonbObjectElementExpression private constructor() : ExpressionBase() {
    /**
     * Every property is set here and none has a default. fieldName is a plain String, so the
     * element to read is fixed when the node is built, while the object it is read from may be any
     * expression.
     */
    constructor(jsonbObject: IExpression, fieldName: String, type: TypeMirror, descriptor: TypeDescriptor?, nullable: Boolean) : this() {
        this.jsonbObject = jsonbObject
        this.fieldName = fieldName
        this.type = type
        this.descriptor = descriptor
        this.nullable = nullable
    }

    var jsonbObject: IExpression by Property.JsonbObject
    var fieldName: String by Property.FieldName
    var type: TypeMirror by Property.Type
    var descriptor: TypeDescriptor? by Property.Descriptor
    /**
     * nullable is kept separately from type and descriptor and is not derived from them here.
     */
    var nullable: Boolean by Property.Nullable

    override val description: IExpressionDescription
        get() = Description

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R = visitor.visitDbGetJsonbObjectElementExpression(this, param)

    object Property {
        val JsonbObject = NodeProperty<IExpression>("jsonbObject", ValuePropertyMetadata())
        val FieldName = DataProperty<String>("fieldName")
        val Type = DataProperty<TypeMirror>("type")
        val Descriptor = DataProperty<TypeDescriptor?>("descriptor")
        val Nullable = DataProperty<Boolean>("nullable")
    }

    companion object Description : ExpressionDescriptionBase(
        ExpressionNature.VALUE, Property.JsonbObject, Property.FieldName, Property.Type, Property.Descriptor, Property.Nullable
    ) {
        override fun createBlank(): DbGetJsonbObjectElementExpression = DbGetJsonbObjectElementExpression()
    }
}
