/*
 * Checks one function call against the function's declared signatures. A signature is picked by
 * argument count, and variable-count parameters are expanded to one per argument. Each argument's
 * computed type is then tested against the parameter's allowed primitive natures. Parameters
 * marked constant-only must evaluate at compile time. Their values are returned in argument order
 * beside the chosen signature, and any violation is thrown as a validation exception on the call
 * node.
 */
package com.e1c.g5.treesql.internal.lang.validation

import com.e1c.g5.datalayer.misc.zipAll
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMirror
import com.e1c.g5.treesql.ComputationResult
import com.e1c.g5.treesql.IConstComputer
import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.internal.lang.FunctionSignatureMatcher
import com.e1c.g5.treesql.internal.lang.functions.TreeSqlFunction
import com.e1c.g5.treesql.internal.lang.messages
import com.e1c.g5.treesql.internal.lang.transformation.compound.ITypeSystemContext
import com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation.ITypeCalculator
import com.e1c.g5.treesql.lang.createValidationException
import com.e1c.g5rt.utils.common.LangAlias

internal class FunctionSignatureValidator(
    private val langAlias: LangAlias,
    private val typeCalculator: ITypeCalculator,
    private val constComputer: IConstComputer,
    private val typeSystemContext: ITypeSystemContext,
    private val function: TreeSqlFunction,
    private val node: FunctionExpression
) {
    private val typeMap get() = typeSystemContext.typeMap

    fun validate(): SignatureValidationResult {
        val matcher = FunctionSignatureMatcher(langAlias, typeMap, function, node)
        val signature = matcher.findMatchingByParametersCountSignature()
        val parameters = matcher.expandVariableCountParameters(signature,  node.parameters.size)
        // Pairs each indexed parameter with its argument; both sides are nullable, and the !!
        // below expects expansion to yield exactly one parameter per argument.
        val args = parameters.withIndex().zipAll(node.parameters)
        val compileTimeParameterValues = ArrayList<ComputationResult?>(parameters.size)

        for ((indexedParameter, nodeParameter) in args) {
            val (index, parameter) = indexedParameter!!
            val type = typeCalculator.getExpressionType(typeSystemContext, nodeParameter!!)
            val acceptableTypes = parameter.typeNatures

            if (acceptableTypes != null) {
                // Unknown types are skipped; any other member of the type set that is not
                // primitive, or whose nature is not accepted, is reported. Example: a set of
                // Number and String checked against accepted Number reports String.
                val invalidType = type.types.firstOrNull { t ->
                    t != typeMap.unknown && (t !is PrimitiveTypeMirror || !acceptableTypes.contains(t.nature))
                }

                if (invalidType != null) {
                    val message = messages.invalid_parameter_type_with_name(
                        invalidType.getName(langAlias),
                        parameterNumber(index),
                        parameter.getName(langAlias),
                        typeNaturesToMessage(typeMap, langAlias, acceptableTypes)
                    )
                    throw node.createValidationException(message)
                }
            }

            // Constant checks are skipped when the type includes unknown, and those arguments then
            // get a null entry.
            if (parameter.isOnlyConstant && !type.contains(typeMap.unknown)) {
                val parameterConstValue = constComputer.compute(nodeParameter, considerContext = false)

                if (parameterConstValue is ComputationResult.CanNotBeComputed) {
                    val message = messages.only_const_parameters_allowed(
                        parameterNumber(index),
                        parameter.getName(langAlias).namePlain
                    )
                    throw node.createValidationException(message)
                }

                compileTimeParameterValues += parameterConstValue
            } else {
                // One entry per argument keeps the list index-aligned with the parameters.
                compileTimeParameterValues += null
            }
        }
        return SignatureValidationResult(signature, compileTimeParameterValues)
    }

    // Parameters of extension functions are numbered from zero, others from one
    private fun parameterNumber(i: Int) = if (function.isExtension) i else i + 1
}
