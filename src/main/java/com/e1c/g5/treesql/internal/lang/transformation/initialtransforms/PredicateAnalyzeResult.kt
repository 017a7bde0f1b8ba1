package com.e1c.g5.treesql.internal.lang.transformation.initialtransforms

/**
 *  Результат разбора условия: списки TypeHintTarget.
 */
data class PredicateAnalyzeResult(val current: List<TypeHintTarget>, val next: List<TypeHintTarget>)
