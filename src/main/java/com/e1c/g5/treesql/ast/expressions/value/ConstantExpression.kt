package com.e1c.g5.treesql.ast.expressions.value

import com.e1c.g5.datalayer.typemirrors.TypeMirror
import com.e1c.g5.treesql.ast.DataProperty
import com.e1c.g5.treesql.ast.ExpressionNature
import com.e1c.g5.treesql.ast.expressions.ExpressionBase
import com.e1c.g5.treesql.ast.expressions.ExpressionDescriptionBase
import com.e1c.g5.treesql.ast.expressions.IExpressionDescription
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor
import java.math.BigDecimal

/**
 * A literal [value]: null, Boolean, BigDecimal, String, a date or time value, a [TypeMirror] for a
 * type literal, or another base value. A host constant ([isHost]) holds a value of the host
 * language that is still to be converted into a base value.
 */
class ConstantExpression private constructor() : ExpressionBase() {
    /**
     * By default a value is taken as a base value already; pass isHost = true for a host value
     * still to be converted.
     */
    constructor(value: Any?, isHost: Boolean = false) : this() {
        this.value = value
        this.isHost = isHost
    }

    var value: Any? by Property.Value
    var isHost: Boolean by Property.IsHost

    override val description: IExpressionDescription
        get() = Description

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R = visitor.visitConstantExpression(this, param)

    object Property {
        val Value = DataProperty<Any?>("value")
        val IsHost = DataProperty<Boolean>("isHost")
    }

    /** Builders of constants; numbers are kept as BigDecimal. */
    companion object Description : ExpressionDescriptionBase(ExpressionNature.VALUE, Property.Value, Property.IsHost) {
        override fun createBlank(): ConstantExpression = ConstantExpression()

        /**
         * The value's class is not checked; any object is accepted.
         */
        fun arbitrary(value: Any?) = ConstantExpression(value)
        fun nullConst() = ConstantExpression(null)
        fun bool(value: Boolean) = ConstantExpression(value)
        fun boolTrue() = bool(true)
        fun boolFalse() = bool(false)
        /**
         * The Int is widened to Long, so the result is exact with scale 0: number(5) holds 5, not
         * 5.0.
         */
        fun number(value: Int) = ConstantExpression(BigDecimal.valueOf(value.toLong()))
        fun number(value: Long) = ConstantExpression(BigDecimal.valueOf(value))
        /**
         * The BigDecimal is kept with its own scale; since BigDecimal.equals compares scale, 5 and
         * 5.0 stay different values.
         */
        fun number(value: BigDecimal) = ConstantExpression(value)
        fun stringConst(value: String) = ConstantExpression(value)
        /**
         * A type literal holds the TypeMirror itself as its value.
         */
        fun type(value: TypeMirror) = ConstantExpression(value)
    }
}
