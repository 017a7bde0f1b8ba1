package com.e1c.g5.treesql.internal.lang.transformation.initialtransforms

import com.e1c.g5.datalayer.typemirrors.TypeMirror
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression

/**
 * Restriction on the possible types of a value, combined across logical expressions.
 */
sealed class TypeHint {
    /**
     * The type of the value is restricted to described values.
     *
     * Non-empty - if it does not exist it is impossible to define a restriction.
     */
    class RestrictedTypes(val types: Collection<TypeMirror>) : TypeHint() {
        init {
            // An empty list could not express any restriction; EmptyType stands for the empty set
            // instead.
            require(types.isNotEmpty())
        }
    }

    /**
     * The type of values can be any type except these.
     *
     * Non-empty - if it does not exist it is impossible to define a restriction.
     */
    class NotTypes(val types: Collection<TypeMirror>) : TypeHint() {
        init {
            // The same non-empty rule as RestrictedTypes, checked with any().
            require(types.any())
        }
    }

    /**
     * Compare to exact value.
     *
     * Might be null-constant only if the column is nullable - the generator does this calculating on its side.
     */
    class ExactValue(val value: ConstantExpression) : TypeHint()

    /**
     * The set of satisfying types is empty.
     *
     * Its definition may be required as a neutral element of the restriction for the entire logical expression.
     */
    object EmptyType : TypeHint()

    /**
     * This is a marker that can be used as neutral/absorbing for [OrHint]/[AndHint].
     *
     * A predicate considered as a [SelfTypeExpression] with an unsatisfied condition.
     *
     * E.g. `SelfTypeExpression(false and type(.) = long)` is equivalent to unsatisfied condition.
     */
    object UnsatisfiableCondition : TypeHint()
}
