package com.e1c.g5.treesql.internal.lang.transformation.compound.expressions.value

import com.e1c.g5.datalayer.mapping.SlotEssence
import com.e1c.g5.datalayer.misc.TreeSqlValidationException
import com.e1c.g5.datalayer.typemirrors.UnknownTypeMirror
import com.e1c.g5.treesql.DerivativeParameterContainer
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.ast.expressions.value.ParameterExpression
import com.e1c.g5.treesql.internal.lang.messages
import com.e1c.g5.treesql.internal.lang.transformation.compound.expressions.IExpressionSlicingFacade
import com.e1c.g5.treesql.internal.lang.transformation.compound.expressions.ISingleExpressionSlicer
import com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation.ITypeCalculator
import com.e1c.g5.treesql.lang.parameters.ParameterMetaContainer

/**
 * A parameter stays a parameter: each column of it becomes a db parameter of its own, named by the
 * facade, whose value is sliced from the domain value when the statement runs. A type id that
 * follows from the parameter's type alone is generated instead.
 */
internal class ParameterExpressionSlicer(
    private val domainTypeCalculator: ITypeCalculator,
    private val parameterContainer: ParameterMetaContainer,
    private val derivativeParameterContainer: DerivativeParameterContainer,
    private val slicingFacade: IExpressionSlicingFacade,
) : ISingleExpressionSlicer<ParameterExpression> {

    override fun slice(node: ParameterExpression, target: SlotEssence): IExpression {
        // Derivative parameters are looked up in their own container and skip the list check.
        if (node.derivative) {
            // Derivative parameters are made by the compiler and must have been registered.
            check(node.name in derivativeParameterContainer.parameters) { "Derivative parameter ${node.name} is not registered" }
        } else if (parameterContainer.getParameter(node.name, node.position).isList) {
            // A list of values has no single value to slice; lists are sliced only by IN.
            throw TreeSqlValidationException(node.position, messages.list_parameter_can_not_be_used_in_expression(node.name.namePlain))
        }

        val domainContext = slicingFacade.domainTypeSystemContext
        val type = domainTypeCalculator.getExpressionType(domainContext, node)
        // null_ is removed so that a nullable parameter of one type still counts as having a
        // single type.
        val types = type.typeSet - domainContext.typeMap.null_
        // A parameter that can only be NULL is NULL in every column.
        if (types.isEmpty()) return ConstantExpression.Description.nullConst()

        // A never NULL parameter of one known type has a type id that does not depend on its value.
        val singleType = types.singleOrNull()
        // Only slot 0, since a later slot holds a field's value whose type is not the parameter's
        // own. A nullable or unknown type has no static id, so it falls through to a database
        // parameter.
        if (target.essence.isTypeIdPart && target.slot == 0 && !type.isNullable && singleType != null && singleType !is UnknownTypeMirror) {
            return slicingFacade.generateStaticTypeIdExpression(singleType, target.essence)
        }
        // The database type of the column is known from the domain type only, so it is kept here.
        val name = slicingFacade.getSlicedParameterName(node, target.slot, target.essence)
        // A new node is made for each slot and essence, typed from the facade by its sliced name.
        return ParameterExpression(name).also { it.typeDomain = slicingFacade.getSlicedParameterType(name) }
    }
}
