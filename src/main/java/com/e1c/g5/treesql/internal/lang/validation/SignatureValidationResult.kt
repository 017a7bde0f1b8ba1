/*
 * Pairs the matched function signature with a list of nullable constant-computation results for
 * the arguments.
 */
package com.e1c.g5.treesql.internal.lang.validation

import com.e1c.g5.treesql.ComputationResult
import com.e1c.g5.treesql.internal.lang.functions.FunctionSignature

internal data class SignatureValidationResult(
    val signature: FunctionSignature,
    val constArguments: List<ComputationResult?>
)
