package com.e1c.g5.treesql.internal.lang.transformation.initialtransforms

import com.e1c.g5.datalayer.typemirrors.TypeMirror
import com.e1c.g5.treesql.ast.expressions.IExpression

/**
 * The container for a construction that requires type restriction on the source - [expression], the sequence of
 * its potential origins - [sourceTypes], and the type restriction - [hint].
 */
data class TypeHintTarget(
    val expression: IExpression,
    val sourceTypes: Sequence<TypeMirror>,
    val hint: TypeHint
)
