/*
 * Adapts a SingleValueTransformer to a Kotlin function type declared Serializable, forwarding each
 * invoke call to transform.
 */
package com.e1c.g5.treesql.internal.lang.transformation.compound.expressions

import com.e1c.g5.treesql.SingleValueTransformer
import java.io.Serializable

internal class SingleValueTransformerCaller(private val transformer: SingleValueTransformer) : (Any?) -> Any?, Serializable {
    override fun invoke(operand: Any?): Any? = transformer.transform(operand)
}
