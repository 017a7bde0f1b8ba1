/*
 * Holds the ordered parameter declarations of one function signature.
 */
package com.e1c.g5.treesql.internal.lang.functions

class FunctionSignature(val parameters: List<FunctionParameterDeclaration>)
