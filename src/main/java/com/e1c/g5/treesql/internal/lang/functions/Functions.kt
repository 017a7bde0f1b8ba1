/*
 * Lists the built-in functions and gives FunctionExpression a check that one argument's type fits
 * an allowed set. The single-type overload wraps its type in a sequence and delegates. The other
 * overload computes the argument's type through the type calculator and throws a validation
 * exception naming the first disallowed member of its type set.
 */
package com.e1c.g5.treesql.internal.lang.functions

import com.e1c.g5.datalayer.typemirrors.TypeMirror
import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.internal.lang.messages
import com.e1c.g5.treesql.lang.createValidationException
import com.e1c.g5.treesql.lang.functions.FirstNotNullFunction
import com.e1c.g5.treesql.lang.functions.RecordAutoNumberFunction

internal val BUILTIN_FUNCTIONS: List<TreeSqlFunction> = listOf(FirstNotNullFunction, RecordAutoNumberFunction);

internal fun FunctionExpression.checkParameterType(
    dependencies: IFunctionTypeComputationDependencies,
    index: Int,
    type: TypeMirror,
    allowNull: Boolean
) {
    checkParameterType(dependencies, index, sequenceOf(type), allowNull);
}

internal fun FunctionExpression.checkParameterType(
    dependencies: IFunctionTypeComputationDependencies,
    index: Int,
    types: Sequence<TypeMirror>,
    allowNull: Boolean
) {
    // With allowNull the null type is appended, so null passes and is listed in the message.
    val allowedTypes = if (allowNull) types + sequenceOf(dependencies.typeMap.null_) else types;
    val argumentType = dependencies.typeCalculator.getExpressionType(
        dependencies.typeSystemContext,
        parameters[index]
    )
    val notAllowedType = argumentType.typeSet.firstOrNull { type -> !allowedTypes.contains(type) }
    if (notAllowedType != null) {
        // Argument 0 of an extension call is its target, so it gets its own message.
        if(isExtensionCall && index == 0) {
            throw createValidationException(
                messages.invalid_extension_target(
                    notAllowedType.getName(dependencies.langAlias),
                    allowedTypes.joinToString { type -> type.getName(dependencies.langAlias).fullName })
            );
        }
        // Positions skip the extension target: index 2 is reported as 2 for an extension call, 3
        // otherwise.
        throw createValidationException(
            messages.invalid_parameter_type(
                if (this.isExtensionCall) index else index + 1,
                notAllowedType.getName(dependencies.langAlias),
                allowedTypes.joinToString { type -> type.getName(dependencies.langAlias).fullName })
        );
    }
}
