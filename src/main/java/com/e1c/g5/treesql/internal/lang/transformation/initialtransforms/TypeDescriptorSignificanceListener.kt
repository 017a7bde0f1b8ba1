/*
 * Keeps a stack of type-descriptor significance in step with a property walk over the AST.
 * Entering a property whose metadata yields a non-NEUTRAL significance pushes it, and leaving that
 * property pops it after checking it is still on top. Properties with NEUTRAL or no significance
 * leave the stack untouched and so inherit their parent's value, provided enter and leave calls
 * arrive in matched pairs.
 */
package com.e1c.g5.treesql.internal.lang.transformation.initialtransforms

import com.e1c.g5.datalayer.misc.SimpleStack
import com.e1c.g5.treesql.ast.DynamicPropertyMetadata
import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.IQueryNodeProperty
import com.e1c.g5.treesql.ast.TypeDescriptorSignificance
import com.e1c.g5.treesql.ast.ValuePropertyMetadata
import com.e1c.g5.treesql.astprocessing.IPropertyWalkListener

/**
 * Class for tracking [TypeDescriptorSignificance] in the current position of AST traversal.
 */
internal class TypeDescriptorSignificanceListener : IPropertyWalkListener {
    /**
     * Given INSIGNIFICANT as its starting value, which serves as the outermost significance.
     */
    private val significanceStack = SimpleStack(TypeDescriptorSignificance.INSIGNIFICANT)

    /**
     * Provide current [TypeDescriptorSignificance] based on current position in AST traversal.
     *
     * Empty/unknown [TypeDescriptorSignificance.NEUTRAL] is undefined and never returned value because
     * parent significance must always be defined when ascending.
     */
    val current: TypeDescriptorSignificance
        get() = significanceStack.current.also {
            check(it != TypeDescriptorSignificance.NEUTRAL)
        }

    /**
     * The elvis to Unit keeps the result type Unit when the significance is null or NEUTRAL and
     * nothing is pushed.
     */
    override fun onEnterProperty(propertyOwner: IQueryNode, property: IQueryNodeProperty) =
        getSignificance(propertyOwner, property)
            .takeIf { it != TypeDescriptorSignificance.NEUTRAL }
            ?.let(significanceStack::enter)
            ?: Unit

    override fun onLeaveProperty(propertyOwner: IQueryNode, property: IQueryNodeProperty) {
        val significance = getSignificance(propertyOwner, property)
            .takeIf { it != TypeDescriptorSignificance.NEUTRAL }
        if (significance != null) {
            // A mismatch means enter and leave calls were not paired, and check throws
            // IllegalStateException.
            check(significance == current)
            significanceStack.leave()
        }
    }

    /**
     * Dynamic metadata is resolved for the given owner; missing metadata or anything other than
     * ValuePropertyMetadata yields null.
     */
    private fun getSignificance(propertyOwner: IQueryNode, property: IQueryNodeProperty) =
        property.expressionMetadata
            ?.let { if (it == DynamicPropertyMetadata) property.getDynamicExpressionMetadata(propertyOwner) else it }
            .let { it as? ValuePropertyMetadata }
            ?.typeDescriptorSignificance
}
