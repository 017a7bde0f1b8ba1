/*
 * Chooses which signature of a function fits a call node by argument count, and repeats a trailing
 * var-arg parameter so that each argument gets a declaration. When no signature fits, it throws a
 * validation exception whose message lists every signature. For extension functions, the receiver
 * parameter is left out of both the reported count and the listing.
 */
package com.e1c.g5.treesql.internal.lang

import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMap
import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.internal.lang.functions.FunctionParameterDeclaration
import com.e1c.g5.treesql.internal.lang.functions.FunctionSignature
import com.e1c.g5.treesql.internal.lang.functions.TreeSqlFunction
import com.e1c.g5.treesql.internal.lang.validation.typeNaturesToMessage
import com.e1c.g5.treesql.lang.createValidationException
import com.e1c.g5rt.utils.common.LangAlias

internal class FunctionSignatureMatcher(
    private val langAlias: LangAlias,
    private val typeMap: PrimitiveTypeMap,
    private val function: TreeSqlFunction,
    private val node: FunctionExpression
) {
    fun findMatchingByParametersCountSignature(): FunctionSignature {
        val singleSignature = function.signatures.singleOrNull()

        // A lone signature with any var-arg parameter accepts its declared count or more: two
        // declared parameters accept two, three or more arguments, but not one.
        if (singleSignature != null
            && singleSignature.parameters.any { it.isVarArg }
        ) {
            val minimumParametersCount = singleSignature.parameters.size
            if (node.parameters.size < minimumParametersCount) {
                throwInvalidParametersCount()
            }

            return singleSignature
        }

        //allow separate signatures for different parameters count
        return function.signatures
            .firstOrNull { it.parameters.size == node.parameters.size }
            ?: throwInvalidParametersCount()
    }


    /**
     * For an extension function the reported count excludes the receiver, so it matches the
     * parameters that toMessage lists: a call node with three parameters reports two.
     */
    private fun throwInvalidParametersCount(): Nothing {
        // for an extension function the first parameter is the receiver
        val actualCount = if (function.isExtension)
            (node.parameters.size - 1)
                .apply { check(this >= 0) }
            else node.parameters.size

        throw node.createValidationException(
            messages.invalid_parameters_count(
                actualCount,
                signaturesToMessage()
            )
        )
    }

    /**
     * If its last parameter is marked as var arg - repeat it for different arguments count
     */
    fun expandVariableCountParameters(
        signature: FunctionSignature,
        argumentsCount: Int
    ): List<FunctionParameterDeclaration> {
        // Without a trailing var-arg, or with no parameters at all, the declared list is returned
        // unchanged, even if argumentsCount differs.
        return if (signature.parameters.isEmpty() || !signature.parameters.last().isVarArg) {
            signature.parameters
        } else {
            // For parameters (a, b) with b var-arg and four arguments, requiredExpand is 2 and the
            // result is a, b, b, b.
            val requiredExpand = argumentsCount - signature.parameters.size
            // Fewer arguments than declared parameters fails here with IllegalStateException.
            check(requiredExpand >= 0)

            if (requiredExpand == 0) signature.parameters
            else {
                ArrayList<FunctionParameterDeclaration>(argumentsCount)
                    .also {
                        it.addAll(signature.parameters)

                        repeat(requiredExpand) { _ -> it.add(signature.parameters.last()) }
                    }
            }
        }
    }

    private fun signaturesToMessage() = function.signatures
        .joinToString(";\n") { toMessage(it) }

    private fun toMessage(signature: FunctionSignature): String {
        // The receiver is dropped here, as in throwInvalidParametersCount, so the listing shows
        // only the parameters written inside the call.
        val parametersSequence = if (function.isExtension) signature.parameters.asSequence().drop(1) else signature.parameters.asSequence()

        return parametersSequence
            .joinToString(", ") { toMessage(it) }
    }

    private fun toMessage(parameter: FunctionParameterDeclaration): String {
        var result = parameter
            .getName(langAlias)
            .fullName

        // Var-arg parameters get a localized one-or-more note before the type part.
        if (parameter.isVarArg) {
            result += " (${messages.one_or_more()})"
        }

        result += " : ${typeNaturesToMessage(typeMap, langAlias, parameter.typeNatures)}"

        return result
    }
}
