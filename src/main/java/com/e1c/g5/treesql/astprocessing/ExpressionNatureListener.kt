package com.e1c.g5.treesql.astprocessing

import com.e1c.g5.treesql.ast.DynamicPropertyMetadata
import com.e1c.g5.treesql.ast.ExpressionNature
import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.IQueryNodeProperty
import com.e1c.g5.treesql.ast.PredicatePropertyMetadata
import com.e1c.g5.treesql.ast.ValuePropertyMetadata

/**
 * Tracks what the expression the walk is at must be, from the metadata of the properties that
 * hold it; properties without metadata keep the enclosing one.
 */
class ExpressionNatureListener : IPropertyWalkListener {
    /**
     * Nulls are pushed as well, so each leave pops exactly what its enter pushed. The getter skips
     * them to find the nearest enclosing nature.
     */
    private val stack = ArrayList<NatureAndNullDistinction?>()

    /** Null outside any property with expression metadata. */
    val currentNatureAndNullDistinction: NatureAndNullDistinction?
        get() = stack.lastOrNull { it != null }

    override fun onEnterProperty(propertyOwner: IQueryNode, property: IQueryNodeProperty) {
        stack.add(getNature(propertyOwner, property))
    }

    override fun onLeaveProperty(propertyOwner: IQueryNode, property: IQueryNodeProperty) {
        // Throws if a leave comes without a matching enter, because the stack is then empty.
        stack.removeAt(stack.lastIndex)
    }

    private fun getNature(owner: IQueryNode, property: IQueryNodeProperty): NatureAndNullDistinction? {
        val metadata = property.expressionMetadata
            ?.let { if (it == DynamicPropertyMetadata) property.getDynamicExpressionMetadata(owner) else it }
        return when (metadata) {
            is PredicatePropertyMetadata -> NatureAndNullDistinction(ExpressionNature.PREDICATE, metadata.nullDistinction)
            is ValuePropertyMetadata -> NatureAndNullDistinction(ExpressionNature.VALUE, true)
            else -> null
        }
    }

    /** [nullDistinction] tells whether a NULL result must stay apart from FALSE. */
    data class NatureAndNullDistinction(val nature: ExpressionNature, val nullDistinction: Boolean)
}
