/*
 * Base for query functions that measure the difference between two temporal values, each named
 * "DateTimeDiff" plus a subclass suffix. Its single signature accepts a local date, local time,
 * local date-time or null in each of two slots. getType yields a decimal shaped by the subclass's
 * typeDescriptor, and it is nullable when any argument's type is. compute forwards the two
 * evaluated constants to the subclass's two-argument compute, which does the arithmetic.
 */
package com.e1c.g5.treesql.lang.functions.datetime

import com.e1c.g5.datalayer.typemirrors.DecimalTypeDescriptor
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeNature
import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.domain.QueryParamTerms
import com.e1c.g5.treesql.internal.lang.functions.FunctionParameterDeclaration
import com.e1c.g5.treesql.internal.lang.functions.FunctionSignature
import com.e1c.g5.treesql.internal.lang.functions.IComputableFunction
import com.e1c.g5.treesql.internal.lang.functions.IFunctionConstComputationDependencies
import com.e1c.g5.treesql.internal.lang.functions.IFunctionTypeComputationDependencies
import com.e1c.g5.treesql.internal.lang.functions.TreeSqlFunction
import java.math.BigDecimal
import org.threeten.bp.temporal.ChronoField

abstract class DateTimeDiffFunctionBase(suffix: String) :
    TreeSqlFunction(
        "DateTimeDiff" + suffix,
        listOf(
            FunctionSignature(
                listOf(
                    FunctionParameterDeclaration(
                        QueryParamTerms.VALUE1,
                        listOf(
                            PrimitiveTypeNature.LocalDate,
                            PrimitiveTypeNature.LocalTime,
                            PrimitiveTypeNature.LocalDateTime,
                            PrimitiveTypeNature.Null
                        )
                    ),
                    FunctionParameterDeclaration(
                        QueryParamTerms.VALUE2,
                        listOf(
                            PrimitiveTypeNature.LocalDate,
                            PrimitiveTypeNature.LocalTime,
                            PrimitiveTypeNature.LocalDateTime,
                            PrimitiveTypeNature.Null
                        )
                    )
                )
            )
        )
    ), IComputableFunction {

    /**
     * Each subclass supplies this value; this class does not read it.
     */
    abstract val chronoField: ChronoField
    /**
     * Describes the decimal result that getType reports for every subclass.
     */
    abstract val typeDescriptor: DecimalTypeDescriptor

    override fun getType(
        dependencies: IFunctionTypeComputationDependencies,
        node: FunctionExpression
    ): TypeMirrorDomain {
        // Nullability propagates: if any argument expression's computed type is nullable, the
        // result type is nullable; otherwise it is not.
        val nullable = node.parameters.any {
            dependencies.typeCalculator
                .getExpressionType(dependencies.typeSystemContext, it)
                .isNullable
        }
        return TypeMirrorDomain.create(
            dependencies.typeMap,
            nullable,
            dependencies.typeMap.decimal,
            typeDescriptor
        )
    }

    override fun compute(
        dependencies: IFunctionConstComputationDependencies,
        node: FunctionExpression,
        arguments: List<Any?>
    ): BigDecimal? {
        // Only the first two arguments are passed on, matching the two-slot signature.
        // dependencies and node are not used.
        return compute(arguments[0], arguments[1])
    }

    /**
     * Takes Any? because each value may be any accepted temporal type or null. Returning null fits
     * the nullable result type that getType can report.
     */
    protected abstract fun compute(argFirst: Any?, argSecond: Any?): BigDecimal?
}
