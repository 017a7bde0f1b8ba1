/*
 * Gives the result type of a database substring call and computes its value when all arguments are
 * constant. getType reads the argument types from the type calculator and uses a constant third
 * argument to build one descriptor for each string or binary source type. compute cuts the string
 * or byte range out of the constant values.
 */
package com.e1c.g5.treesql.lang.functions

import com.e1c.g5.datalayer.typemirrors.BinaryTypeDescriptor
import com.e1c.g5.datalayer.typemirrors.Length
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeNature
import com.e1c.g5.datalayer.typemirrors.StringTypeDescriptor
import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.domain.QueryParamTerms
import com.e1c.g5.treesql.internal.lang.functions.FunctionParameterDeclaration
import com.e1c.g5.treesql.internal.lang.functions.FunctionSignature
import com.e1c.g5.treesql.internal.lang.functions.IComputableFunction
import com.e1c.g5.treesql.internal.lang.functions.IFunctionConstComputationDependencies
import com.e1c.g5.treesql.internal.lang.functions.IFunctionTypeComputationDependencies
import com.e1c.g5.treesql.internal.lang.functions.TreeSqlFunction
import com.e1c.g5rt.bytes.ByteString
import java.math.BigDecimal

/**
 * The database form of substring: (source, first position counted from 1, length) on a string or
 * binary value; any null argument gives null. Nodes of other substring functions reach it, so the
 * parameters are read by index.
 */
internal object DbSubstringFunction : TreeSqlFunction(
    "DbSubstring",
    FunctionSignature(
        listOf(
            FunctionParameterDeclaration(
                QueryParamTerms.STRING,
                listOf(PrimitiveTypeNature.String, PrimitiveTypeNature.Binary, PrimitiveTypeNature.Null)
            ),
            FunctionParameterDeclaration(QueryParamTerms.FIRST_CHAR_NUMBER, listOf(PrimitiveTypeNature.Decimal, PrimitiveTypeNature.Null)),
            FunctionParameterDeclaration(QueryParamTerms.LENGTH, listOf(PrimitiveTypeNature.Decimal, PrimitiveTypeNature.Null))
        )
    )
), IComputableFunction {

    /**
     * Each string and binary type of the source, limited to the length when it is a constant;
     * nullable when any argument is.
     */
    override fun getType(dependencies: IFunctionTypeComputationDependencies, node: FunctionExpression): TypeMirrorDomain {
        val typeMap = dependencies.typeMap
        // The types of all three arguments, in order; only the first shapes the descriptors, but
        // any of them can make the result nullable.
        val types = node.parameters.map { dependencies.typeCalculator.getExpressionType(dependencies.typeSystemContext, it) }
        val sourceType = types[0]
        // Only a literal decimal length limits the result: a constant 5 gives Limited(5), 2.7
        // truncates to 2, -3 clamps to 0, and a parameter or column gives Unlimited.
        val length = ((node.parameters[2] as? ConstantExpression)?.value as? BigDecimal)
            ?.let { Length.Limited.create(it.toInt().coerceAtLeast(0), false) }
            ?: Length.Unlimited
        val descriptors = sourceType.types.mapNotNull {
            when (it) {
                // The string descriptor keeps the source's case sensitivity; a source type other
                // than string or binary, such as null, adds no descriptor.
                typeMap.string -> StringTypeDescriptor.create(length, sourceType.stringDescriptor()!!.caseSensitive)
                typeMap.binary -> BinaryTypeDescriptor.create(length)
                else -> null
            }
        }.toList()
        // A source whose types give no descriptor, such as one that is only null, yields the null
        // type.
        val result = if (descriptors.isEmpty()) TypeMirrorDomain.create(typeMap, typeMap.null_)
            else TypeMirrorDomain.create(typeMap, descriptors.map { typeMap[it.nature] }, descriptors)
        return if (types.any { it.isNullable }) result.makeNullable() else result
    }

    override fun compute(dependencies: IFunctionConstComputationDependencies, node: FunctionExpression, arguments: List<Any?>): Any? {
        // Any null argument, checked in order, gives null before any cast is made.
        val source = arguments[0] ?: return null
        val first = (arguments[1] ?: return null) as BigDecimal
        val length = (arguments[2] ?: return null) as BigDecimal
        val size = if (source is ByteString) source.size() else (source as String).length
        // Positions before the first character count towards the length, as in SQL.
        val begin = (first.toLong() - 1).coerceIn(0L, size.toLong()).toInt()
        // For "abcdef" (size 6): first 2, length 3 gives begin 1, end 4, "bcd"; first 0, length 3
        // gives begin 0, end 2, "ab"; first 9 gives begin 6 and an empty result; a negative length
        // pulls end up to begin, so the result is empty.
        val end = (first.toLong() - 1 + length.toLong()).coerceIn(begin.toLong(), size.toLong()).toInt()
        return if (source is ByteString) {
            ByteString(source.asUnsafeByteArray().copyOfRange(begin, end))
        } else {
            (source as String).substring(begin, end)
        }
    }
}
