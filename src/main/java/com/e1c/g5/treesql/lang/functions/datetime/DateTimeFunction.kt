/*
 * Defines the function named by DATETIME_G5_TERM, which builds a local date-time from a date and
 * an optional time; either argument may be null. Two signatures are declared: date only, and date
 * plus time. getType gives a local date-time type that is nullable when any argument is nullable.
 * compute folds constant arguments into a LocalDateTime and returns null as soon as a present
 * argument is null. Nodes for it are made through DateTimeFunctionExpression.Description.
 */
package com.e1c.g5.treesql.lang.functions.datetime

import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeNature
import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.datalayer.types.G5DateTimeConstraints
import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.ast.expressions.IFunctionExpressionDescription
import com.e1c.g5.treesql.domain.QueryParamTerms
import com.e1c.g5.treesql.g5rt.text.DATETIME_G5_TERM
import com.e1c.g5.treesql.internal.lang.functions.FunctionParameterDeclaration
import com.e1c.g5.treesql.internal.lang.functions.FunctionSignature
import com.e1c.g5.treesql.internal.lang.functions.IComputableFunction
import com.e1c.g5.treesql.internal.lang.functions.IFunctionConstComputationDependencies
import com.e1c.g5.treesql.internal.lang.functions.IFunctionTypeComputationDependencies
import com.e1c.g5.treesql.internal.lang.functions.TreeSqlFunction
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalDateTime
import org.threeten.bp.LocalTime

object DateTimeFunction : TreeSqlFunction(
  DATETIME_G5_TERM,
  listOf(
    FunctionSignature(listOf(
      FunctionParameterDeclaration(
        QueryParamTerms.DATE_VALUE,
        listOf(PrimitiveTypeNature.LocalDate, PrimitiveTypeNature.Null)
      )
    )),
    FunctionSignature(listOf(
      FunctionParameterDeclaration(
        QueryParamTerms.DATE_VALUE,
        listOf(PrimitiveTypeNature.LocalDate, PrimitiveTypeNature.Null)
      ),
      FunctionParameterDeclaration(
        QueryParamTerms.TIME_VALUE,
        listOf(PrimitiveTypeNature.LocalTime, PrimitiveTypeNature.Null)
      )
    ))
  )
),
  IComputableFunction {

  override val nodeDescription: IFunctionExpressionDescription
    get() = DateTimeFunctionExpression.Description

  override fun getType(
    dependencies: IFunctionTypeComputationDependencies,
    node: FunctionExpression
  ): TypeMirrorDomain {

    // Nullability is the OR over all argument types; for example, a non-null date with a nullable
    // time gives a nullable result, which matches compute returning null for a null argument.
    val isNullable = node.parameters.any {

      dependencies.typeCalculator.getExpressionType(dependencies.typeSystemContext, it).isNullable
    }

    return TypeMirrorDomain.create(dependencies.typeMap, isNullable, dependencies.typeMap.localDateTime)
  }

  override fun compute(
    dependencies: IFunctionConstComputationDependencies,
    node: FunctionExpression,
    arguments: List<Any?>
  ): LocalDateTime? {

    // A null date makes the result null without looking at the time.
    val dateValue = arguments[0] ?: return null

    // require throws IllegalArgumentException if a non-null date argument is not a LocalDate.
    require(dateValue is LocalDate)
    if (arguments.size == 1) {
      // With only a date, the time part is taken from G5DateTimeConstraints.MIN_G5_TIME.
      return LocalDateTime.of(dateValue, G5DateTimeConstraints.MIN_G5_TIME)
    }

    // In the two-argument form, a null time also makes the whole result null even though the date
    // is present.
    val timeValue = arguments[1] ?: return null

    require(timeValue is LocalTime)

    return LocalDateTime.of(dateValue, timeValue)
  }
}
