/*
 * Passes a value through unchanged after running the transient-type validator on it with the
 * stored position and view.
 */
package com.e1c.g5.treesql.internal.lang.transformation

import com.e1c.g5.datalayer.misc.TextPosition
import com.e1c.g5.datalayer.views.INamedView
import com.e1c.g5.treesql.SingleValueTransformer
import com.e1c.g5.treesql.internal.lang.validation.TransientTypeValidator

internal class TransientValueTransformer(
    private val transientTypeValidator: TransientTypeValidator,
    private val errorPosition: TextPosition?,
    private val view: INamedView,
) : SingleValueTransformer() {
    /**
     * Validation runs only for its side effect; the original value is always returned.
     */
    override fun transform(value: Any?): Any? = value.also {
        transientTypeValidator.validate(value, errorPosition, view)
    }


    /**
     * Equality ignores all constructor fields, so any two instances of this exact class are equal;
     * the constant hash code keeps that consistent.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false

        return true
    }

    override fun hashCode(): Int {
        return 1
    }
}
