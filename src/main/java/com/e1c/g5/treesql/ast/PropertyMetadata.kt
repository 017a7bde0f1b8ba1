package com.e1c.g5.treesql.ast

import com.e1c.g5.datalayer.misc.TextPosition
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeNature
import com.e1c.g5.treesql.ast.validation.SingleValueValidator
import com.e1c.g5rt.utils.common.LangAlias
import com.e1c.g5rt.utils.common.Term

/**
 * What an expression held by a property must be.
 */
sealed class ExpressionPropertyMetadata

/**
 * The property holds a predicate. [nullDistinction] tells whether a NULL result differs from FALSE
 * there (it does not in WHERE, ON, HAVING or WHEN).
 */
class PredicatePropertyMetadata(val nullDistinction: Boolean = false) : ExpressionPropertyMetadata()

/**
 * The property holds a value of one of [typeNatures] (any type when null). [validatorFactory]
 * makes the validator of a constant or parameter value there, given the position and language.
 */
class ValuePropertyMetadata(
    val typeNatures: Set<PrimitiveTypeNature>? = null,
    val typeDescriptorSignificance: TypeDescriptorSignificance = TypeDescriptorSignificance.NEUTRAL,
    val validatorFactory: ((TextPosition?, LangAlias) -> SingleValueValidator)? = null
) : ExpressionPropertyMetadata()

/**
 * The metadata depends on the owner node: see [IQueryNodeProperty.getDynamicExpressionMetadata].
 */
object DynamicPropertyMetadata : ExpressionPropertyMetadata()

enum class ExpressionNature { VALUE, PREDICATE }

/**
 * Whether the type descriptor (length, precision) of a value matters where it is used, e.g. in a
 * select list it does, in a comparison it does not. NEUTRAL keeps the enclosing significance.
 */
enum class TypeDescriptorSignificance { SIGNIFICANT, INSIGNIFICANT, NEUTRAL }

/**
 * The clause an expression belongs to.
 */
enum class ExpressionPlace(val term: Term) {
    /**
     * Each clause carries its keyword in both query languages, English first.
     */
    Select(Term.term("SELECT", "ВЫБРАТЬ")),
    From(Term.term("FROM", "ИЗ")),
    Where(Term.term("WHERE", "ГДЕ")),
    Group(Term.term("GROUP BY", "СГРУППИРОВАТЬ ПО")),
    Having(Term.term("HAVING", "ИМЕЮЩИЕ")),
    Order(Term.term("ORDER BY", "УПОРЯДОЧИТЬ ПО")),
    Index(Term.term("INDEX BY", "ИНДЕКСИРОВАТЬ ПО")),
    /**
     * Used for expressions outside any named clause; its term is a plain word, not a keyword.
     */
    Other(Term.term("expression", "выражение"))
}

/** Places where a number or a bare name may refer to a column of the select list. */
val COLUMN_EXPRESSION_PLACES: Set<ExpressionPlace> = setOf(ExpressionPlace.Order, ExpressionPlace.Index)
