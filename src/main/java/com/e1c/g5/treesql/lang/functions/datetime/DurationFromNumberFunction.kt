/*
 * Defines the query function that builds a duration from a decimal count of one DurationPart. Its
 * name is "Duration.of" followed directly by the part's enName. getType reports a duration that is
 * nullable when the argument is. compute folds a constant decimal through the part's getDuration.
 * nodeDescription links the function to the matching per-part description kept by
 * DurationFromNumberFunctionExpression.
 */
package com.e1c.g5.treesql.lang.functions.datetime

import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeNature
import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.ast.expressions.IFunctionExpressionDescription
import com.e1c.g5.treesql.ast.expressions.value.DurationPart
import com.e1c.g5.treesql.domain.QueryParamTerms
import com.e1c.g5.treesql.internal.lang.functions.FunctionParameterDeclaration
import com.e1c.g5.treesql.internal.lang.functions.FunctionSignature
import com.e1c.g5.treesql.internal.lang.functions.IComputableFunction
import com.e1c.g5.treesql.internal.lang.functions.IFunctionConstComputationDependencies
import com.e1c.g5.treesql.internal.lang.functions.IFunctionTypeComputationDependencies
import com.e1c.g5.treesql.internal.lang.functions.TreeSqlFunction
import org.threeten.bp.Duration
import java.math.BigDecimal

/**
 * This function has only one name, unlike the convert function; its single VALUE parameter accepts
 * Decimal or Null.
 */
class DurationFromNumberFunction(val part: DurationPart)
    : TreeSqlFunction("Duration.of" + part.enName, FunctionSignature(listOf(FunctionParameterDeclaration(QueryParamTerms.VALUE, listOf(PrimitiveTypeNature.Decimal, PrimitiveTypeNature.Null))))),
        IComputableFunction
{
    override val nodeDescription: IFunctionExpressionDescription
        get() = DurationFromNumberFunctionExpression.descriptionOf(part)

    // The result is always typed as duration, and it is nullable exactly when the argument's
    // computed type is.
    override fun getType(dependencies: IFunctionTypeComputationDependencies, node: FunctionExpression): TypeMirrorDomain {
        return TypeMirrorDomain.create(
                dependencies.typeMap,
                isNullable = dependencies.typeCalculator.getExpressionType(dependencies.typeSystemContext, node.parameters.first()).isNullable,
                baseTypeMirror = dependencies.typeMap.duration)
    }

    override fun compute(dependencies: IFunctionConstComputationDependencies, node: FunctionExpression, arguments: List<*>): Duration? {
        // A null constant argument produces a null duration instead of an error.
        val number = arguments[0] ?: return null
        // Any non-null value other than BigDecimal fails with IllegalArgumentException.
        require(number is BigDecimal)
        // The part decides how the decimal becomes a Duration, including how it treats fractional
        // or out-of-range amounts.
        return part.getDuration(number)
    }
}
