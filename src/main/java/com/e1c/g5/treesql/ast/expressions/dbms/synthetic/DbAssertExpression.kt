/*
 * Holds two nodes built around a predicate that fails in the database with a message.
 * DbAssertExpression is itself a predicate yielding true when the check holds, while
 * DbGuardedValueExpression is a value node yielding value only when condition holds. Both keep the
 * tested predicate as a child node with PredicatePropertyMetadata(nullDistinction = true) and the
 * message as plain string data.
 */
package com.e1c.g5.treesql.ast.expressions.dbms.synthetic

import com.e1c.g5.datalayer.typemirrors.TypeDescriptor
import com.e1c.g5.datalayer.typemirrors.TypeMirror
import com.e1c.g5.treesql.ast.DataProperty
import com.e1c.g5.treesql.ast.ExpressionNature
import com.e1c.g5.treesql.ast.NodeProperty
import com.e1c.g5.treesql.ast.PredicatePropertyMetadata
import com.e1c.g5.treesql.ast.ValuePropertyMetadata
import com.e1c.g5.treesql.ast.expressions.ExpressionBase
import com.e1c.g5.treesql.ast.expressions.ExpressionDescriptionBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.IExpressionDescription
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * The database check of [predicate]: true when it holds, a failure with [message] otherwise.
 */
class DbAssertExpression private constructor() : ExpressionBase() {
    /**
     * The message is a plain String, not an expression, so it is fixed when the node is built.
     */
    constructor(predicate: IExpression, message: String) : this() {
        this.predicate = predicate
        this.message = message
    }

    var predicate: IExpression by Property.Predicate
    var message: String by Property.Message

    override val description: IExpressionDescription
        get() = Description

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R = visitor.visitDbAssertExpression(this, param)

    object Property {
        // nullDistinction = true is set on the predicate, unlike the default value metadata used
        // elsewhere; DbGuardedValueExpression's condition uses the same setting, so both nodes
        // describe their predicate alike.
        val Predicate = NodeProperty<IExpression>("predicate", PredicatePropertyMetadata(nullDistinction = true))
        val Message = DataProperty<String>("message")
    }

    /**
     * This node has predicate nature, while DbGuardedValueExpression below has value nature.
     */
    companion object Description : ExpressionDescriptionBase(ExpressionNature.PREDICATE, Property.Predicate, Property.Message) {
        override fun createBlank(): DbAssertExpression = DbAssertExpression()
    }
}

/**
 * [value], of [valueType] with an optional [valueTypeDescriptor], when [condition] holds; a
 * database failure with [message] otherwise.
 */
class DbGuardedValueExpression private constructor() : ExpressionBase() {
    /**
     * Every parameter is required, and valueTypeDescriptor may be null but has no default;
     * valueType and valueTypeDescriptor are stored beside value and are not derived from it here.
     */
    constructor(
        condition: IExpression,
        message: String,
        value: IExpression,
        valueType: TypeMirror,
        valueTypeDescriptor: TypeDescriptor?
    ) : this() {
        this.condition = condition
        this.message = message
        this.value = value
        this.valueType = valueType
        this.valueTypeDescriptor = valueTypeDescriptor
    }

    var condition: IExpression by Property.Condition
    var message: String by Property.Message
    /**
     * For example, with condition x > 0 and value x, a row with x = 5 yields 5, and a row with x =
     * 0 fails with message.
     */
    var value: IExpression by Property.Value
    var valueType: TypeMirror by Property.ValueType
    var valueTypeDescriptor: TypeDescriptor? by Property.ValueTypeDescriptor

    override val description: IExpressionDescription
        get() = Description

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R = visitor.visitDbGuardedValueExpression(this, param)

    object Property {
        val Condition = NodeProperty<IExpression>("condition", PredicatePropertyMetadata(nullDistinction = true))
        val Message = DataProperty<String>("message")
        val Value = NodeProperty<IExpression>("value", ValuePropertyMetadata())
        val ValueType = DataProperty<TypeMirror>("valueType")
        val ValueTypeDescriptor = DataProperty<TypeDescriptor?>("valueTypeDescriptor")
    }

    companion object Description : ExpressionDescriptionBase(
        ExpressionNature.VALUE, Property.Condition, Property.Message, Property.Value, Property.ValueType, Property.ValueTypeDescriptor
    ) {
        override fun createBlank(): DbGuardedValueExpression = DbGuardedValueExpression()
    }
}
