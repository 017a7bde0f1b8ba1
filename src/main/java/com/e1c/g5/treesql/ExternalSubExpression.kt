package com.e1c.g5.treesql

import com.e1c.g5.datalayer.mapping.IDbFieldEssence
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.ast.expressions.IExpression

/**
 * A part of an external expression that is computed on the main side and handed to the external
 * connection as a value; external code refers to it by the name it is registered under in
 * [ExternalSubExpressionsContainer].
 */
sealed class ExternalSubExpression {
    /**
     * Entries are data classes, so they are equal when all their fields are equal. That is how the
     * container spots an entry registered again and gives it back its first name.
     */
    abstract val expression: IExpression

    /** [expression] is typed in the domain type system and is sliced with the main query. */
    data class Domain(override val expression: IExpression) : ExternalSubExpression()

    /**
     * One column of the domain sub-expression [domainName]: [expression] computes its slot [slot]
     * and essence [essence] in the database type system.
     */
    data class Sliced(
        override val expression: IExpression,
        val domainName: ShortName,
        val slot: Int,
        val essence: IDbFieldEssence,
    ) : ExternalSubExpression()
}
