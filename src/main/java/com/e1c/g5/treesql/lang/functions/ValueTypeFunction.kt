/*
 * Defines the query-language function that returns the type of its argument. It checks that the
 * optional flag argument is not a query parameter. It derives the function's static result type,
 * evaluates the function on constant arguments, and folds the call into a constant when the
 * operand's static type is a single type. Every path reads the flag through nullTypeIsNull, which
 * gives false when the second argument is missing or is not a Boolean constant. When the flag is
 * true, a Null operand type yields null instead of the Null type mirror.
 */
package com.e1c.g5.treesql.lang.functions

import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMirror
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeNature
import com.e1c.g5.datalayer.typemirrors.TypeMirror
import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.datalayer.typemirrors.basevalues.getTypeMirror
import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.IFunctionExpressionDescription
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.ast.expressions.value.ParameterExpression
import com.e1c.g5.treesql.domain.QueryParamTerms
import com.e1c.g5.treesql.domain.QueryTerms
import com.e1c.g5.treesql.internal.lang.messages
import com.e1c.g5.treesql.internal.lang.functions.FunctionParameterDeclaration
import com.e1c.g5.treesql.internal.lang.functions.FunctionSignature
import com.e1c.g5.treesql.internal.lang.functions.IComputableFunction
import com.e1c.g5.treesql.internal.lang.functions.IFunctionConstComputationDependencies
import com.e1c.g5.treesql.internal.lang.functions.IFunctionTypeComputationDependencies
import com.e1c.g5.treesql.internal.lang.functions.TreeSqlFunction
import com.e1c.g5.treesql.internal.lang.transformation.compound.ITypeSystemContext
import com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation.ITypeCalculator
import com.e1c.g5.treesql.lang.createValidationException

/**
 * The second signature adds an optional named Boolean flag; the first accepts any single value,
 * since typeNatures is null.
 */
object ValueTypeFunction : TreeSqlFunction(
    name = QueryTerms.VALUE_TYPE_FUNCTION,
    signatures = listOf(
        FunctionSignature(
            listOf(
                FunctionParameterDeclaration(
                    name = QueryParamTerms.VALUE,
                    typeNatures = null
                )
            )
        ),
        FunctionSignature(
            listOf(
                FunctionParameterDeclaration(
                    name = QueryParamTerms.VALUE,
                    typeNatures = null
                ),
                //  Возвращать null вместо типа Null
                FunctionParameterDeclaration(
                    name = QueryParamTerms.NULL_TYPE_IS_NULL,
                    typeNatures = listOf(PrimitiveTypeNature.Boolean),
                    constant = true
                )
            )
        )
    )
), IComputableFunction {
    /**
     * Links this function to the AST node description, so nodes that call it are built as
     * ValueTypeFunctionExpression.
     */
    override val nodeDescription: IFunctionExpressionDescription
        get() = ValueTypeFunctionExpression.Description

    override fun checkParameterDeclarations(
        dependencies: IFunctionTypeComputationDependencies,
        node: FunctionExpression
    ) {
        // The signature marks the flag as constant, so a query parameter in the second slot is
        // rejected here. An omitted flag or a literal passes.
        if (node.parameters.size > 1 && node.parameters[1] is ParameterExpression) {
            throw node.parameters[1].createValidationException(
                messages.no_parameters_allowed(QueryParamTerms.NULL_TYPE_IS_NULL.inLang(dependencies.langAlias))
            )
        }
    }

    override fun getType(dependencies: IFunctionTypeComputationDependencies, node: FunctionExpression): TypeMirrorDomain {
        // The result can be null only when the flag is true and the operand's type domain is
        // nullable. For example, with no flag the result is non-nullable whatever the operand is.
        val isNullable = when (node.nullTypeIsNull()) {
            false -> false
            true -> dependencies.typeCalculator.getExpressionType(
                dependencies.typeSystemContext, node.parameters.first()
            ).isNullable
        }
        // The result domain always holds the single type of type values from the type map; only
        // its nullability varies.
        return TypeMirrorDomain.create(
            dependencies.typeMap,
            isNullable,
            dependencies.typeMap.type
        )
    }

    override fun compute(
        dependencies: IFunctionConstComputationDependencies,
        node: FunctionExpression,
        arguments: List<Any?>
    ): TypeMirror? {
        // Only the operand's runtime value is used. The flag is read from the node, not from
        // arguments.
        val operand = arguments.first()
        val resultTypeMirror = getTypeMirror(dependencies.typeMirrorRegistry.typeMap, operand)
        // For example, a null operand with the flag set to true returns null. The same operand
        // without the flag returns the Null type mirror.
        return if (node.nullTypeIsNull() && resultTypeMirror is PrimitiveTypeMirror.Null) null else resultTypeMirror
    }

    override fun optimize(
        typeCalculator: ITypeCalculator,
        typeSystemContext: ITypeSystemContext,
        node: FunctionExpression
    ): IExpression? {
        // Folding depends only on the static type of the operand, not on its value, so it is not
        // limited to constant operands.
        val operandTypeDomain = typeCalculator.getExpressionType(typeSystemContext, node.parameters.first())
        // If the operand's type domain holds zero types or more than one, the type cannot be known
        // before run time, and the call is left as it is.
        val mirror = operandTypeDomain.types.singleOrNull() ?: return null
        // Mirrors compute: with the flag set, a Null operand type folds to the null constant
        // rather than to a type constant.
        return if (node.nullTypeIsNull() && mirror is PrimitiveTypeMirror.Null)
            ConstantExpression.Description.nullConst()
        else
            ConstantExpression.Description.type(mirror)
    }
}

// Значение второго параметра; false, если он не задан булевой константой
internal fun FunctionExpression.nullTypeIsNull(): Boolean =
    if (parameters.size == 1) false else ((parameters[1] as? ConstantExpression)?.value as? Boolean) ?: false
