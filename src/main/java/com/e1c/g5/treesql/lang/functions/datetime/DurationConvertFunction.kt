/*
 * Defines the query function that turns a duration value into a number of one duration part, such
 * as the part passed in. getType predicts a decimal result that is nullable exactly when the
 * argument is. compute folds a constant argument by asking the part for its value. nodeDescription
 * links the function to the per-part description that DurationConvertFunctionExpression registers,
 * so the function and its expression nodes stay paired.
 */
package com.e1c.g5.treesql.lang.functions.datetime

import com.e1c.g5.datalayer.typemirrors.DecimalTypeDescriptor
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
 * One instance exists per DurationPart, named with the part's two convert-function names; its
 * single VALUE parameter accepts only Null or Duration values.
 */
class DurationConvertFunction(val part: DurationPart)
    : TreeSqlFunction(part.enConvertFunctionName, part.ruConvertFunctionName,
    FunctionSignature(listOf(FunctionParameterDeclaration(QueryParamTerms.VALUE, listOf(PrimitiveTypeNature.Null, PrimitiveTypeNature.Duration))))),
    IComputableFunction
{
    override val isExtension: Boolean get() {
        return true
    }

    // Nullability is copied from the computed type of the first argument, so a non-null duration
    // gives a non-null decimal; the decimal is described as LONG_LIKE whatever the part.
    override fun getType(dependencies: IFunctionTypeComputationDependencies, node: FunctionExpression): TypeMirrorDomain {
        return TypeMirrorDomain.create(
                dependencies.typeMap,
                isNullable = dependencies.typeCalculator.getExpressionType(dependencies.typeSystemContext, node.parameters.first()).isNullable,
                baseTypeMirror = dependencies.typeMap.decimal,
                typeDescriptor = DecimalTypeDescriptor.LONG_LIKE)
    }

    override fun compute(
            dependencies: IFunctionConstComputationDependencies,
            node: FunctionExpression,
            arguments: List<*>): BigDecimal? {

        // A null constant argument short-circuits to a null result, which matches the nullable
        // type getType reports in that case.
        val operand = arguments[0] ?: return null
        // Any non-null value that is not an org.threeten.bp.Duration fails here with
        // IllegalArgumentException.
        require(operand is Duration)
        return BigDecimal.valueOf(part.getValue(operand))
    }

    // The returned description holds the registry's own DurationConvertFunction for this part,
    // which need not be this instance.
    override val nodeDescription: IFunctionExpressionDescription
        get() = DurationConvertFunctionExpression.descriptionOf(part)
}
