/*
 * Converts a host value to its base form through a BaseValueConverter and turns each failed
 * conversion into an exception, which is thrown or returned depending on returnException. An
 * unknown type gives an IllegalArgumentException naming the value and its class. A missing type
 * mirror gives a TreeSqlValidationException at errorPosition. The optional prefix evaluator runs
 * only while an error message is being built.
 */
package com.e1c.g5.treesql.internal.lang.transformation.initialtransforms

import com.e1c.g5.datalayer.misc.TextPosition
import com.e1c.g5.datalayer.misc.TreeSqlValidationException
import com.e1c.g5.datalayer.typemirrors.BaseValueConverter
import com.e1c.g5.datalayer.typemirrors.ConvertToBaseResult
import com.e1c.g5.treesql.internal.lang.messages
import com.e1c.g5rt.types.IG5Type
import com.e1c.g5rt.utils.common.LangAlias

fun <THostType> convertHostValueToBase(
    baseValueConverter: BaseValueConverter<THostType>,
    hostValue: Any,
    langAlias: LangAlias,
    errorPosition: TextPosition?,
    returnException: Boolean = false,
    messagePrefixEvaluator: (() -> String)? = null
): Any? {
    // The cast restores THostType, which the star-projected NoTypeMirror check loses.
    @Suppress("UNCHECKED_CAST")
    val result = when (val baseValueResult = baseValueConverter.tryToBase(hostValue)) {
        is ConvertToBaseResult.Success -> baseValueResult.value
        // The exception is only created here, not thrown; the prefix is the evaluator's text plus
        // a space, or empty when there is no evaluator.
        ConvertToBaseResult.UnknownType -> IllegalArgumentException(
            "${messagePrefixEvaluator?.let { "${it()} " } ?: ""}Couldn't determine type for $hostValue (${hostValue.javaClass})"
        )
        is ConvertToBaseResult.NoTypeMirror<*> ->
            getHostToBaseConversionException(
                baseValueResult as ConvertToBaseResult.NoTypeMirror<THostType>,
                langAlias,
                errorPosition,
                messagePrefixEvaluator
            )
    }
    // With returnException true, a failure comes back as the return value, so callers must test
    // for Exception.
    if (!returnException && result is Exception) throw result
    return result
}

private fun <THostType> getHostToBaseConversionException(
    baseValueResult: ConvertToBaseResult.NoTypeMirror<THostType>,
    langAlias: LangAlias,
    errorPosition: TextPosition?,
    messagePrefixEvaluator: (() -> String)? = null
): TreeSqlValidationException {
    val hostType = baseValueResult.hostType
    // IG5Type hosts report a signature in the given language alias; any other host type falls back
    // to toString().
    val typeName = if (hostType is IG5Type) hostType.getSignature(langAlias) else hostType.toString()
    return TreeSqlValidationException(
        errorPosition,
        messages
            .type_can_not_be_used_in_queries(
                messagePrefixEvaluator?.let { "${it()} " } ?: "",
                typeName
            )
    )
}
