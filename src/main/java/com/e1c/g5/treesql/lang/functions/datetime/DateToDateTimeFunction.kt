/*
 * Declares the ToDateTime query function, which turns a local date or null into a local date-time
 * at the start of that day. getType sets the result type and compute evaluates constant arguments.
 * The matching node type is DateToDateTimeFunctionExpression.
 */
package com.e1c.g5.treesql.lang.functions.datetime

import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeNature
import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.ast.expressions.IFunctionExpressionDescription
import com.e1c.g5.treesql.domain.QueryParamTerms
import com.e1c.g5.treesql.internal.lang.functions.FunctionParameterDeclaration
import com.e1c.g5.treesql.internal.lang.functions.FunctionSignature
import com.e1c.g5.treesql.internal.lang.functions.IComputableFunction
import com.e1c.g5.treesql.internal.lang.functions.IFunctionConstComputationDependencies
import com.e1c.g5.treesql.internal.lang.functions.IFunctionTypeComputationDependencies
import com.e1c.g5.treesql.internal.lang.functions.TreeSqlFunction
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalDateTime
import org.threeten.bp.LocalTime

internal object DateToDateTimeFunction : TreeSqlFunction(
    name = "ToDateTime",
    signature = FunctionSignature(
        listOf(
            FunctionParameterDeclaration(
                QueryParamTerms.DATE_VALUE,
                listOf(
                    PrimitiveTypeNature.LocalDate, PrimitiveTypeNature.Null
                )
            )
        )
    )
), IComputableFunction {
    override val nodeDescription: IFunctionExpressionDescription
        get() = DateToDateTimeFunctionExpression.Description

    /**
     * The result type is localDateTime, and it is nullable exactly when the argument's expression
     * type is nullable.
     */
    override fun getType(
        dependencies: IFunctionTypeComputationDependencies,
        node: FunctionExpression
    ): TypeMirrorDomain = TypeMirrorDomain.create(
        dependencies.typeMap,
        isNullable = dependencies.typeCalculator.getExpressionType(
            dependencies.typeSystemContext,
            node.parameters.first()
        ).isNullable,
        dependencies.typeMap.localDateTime
    )

    override fun compute(
        dependencies: IFunctionConstComputationDependencies,
        node: FunctionExpression,
        arguments: List<*>
    ): LocalDateTime? {
        // single() requires exactly one argument: it throws NoSuchElementException on an empty
        // list and IllegalArgumentException when there is more than one element.
        return compute(arguments.single())
    }

    /**
     * A null date returns null, and a non-null value of another type fails require. A LocalDate
     * maps to that same date at LocalTime.MIDNIGHT, that is 00:00:00 on the same day.
     */
    fun compute(arg: Any?): LocalDateTime? {
        require(arg is LocalDate?)

        return arg?.let { LocalDateTime.of(it, LocalTime.MIDNIGHT)}
    }
}
