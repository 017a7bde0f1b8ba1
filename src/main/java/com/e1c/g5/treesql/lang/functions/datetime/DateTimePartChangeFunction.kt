/*
 * For one DateTimePart, defines the function that returns a date, time or date-time with that part
 * replaced by a number. The part supplies the English and Russian names and the first parameter's
 * name and types; the second argument is a Decimal. Type checking uses the operand's own type as
 * the result and rejects operand types the part does not accept with a validation error. Constant
 * folding goes through a private compute that applies the part's chronoField and turns date-time
 * range errors into TreeSqlComputationException.
 */
package com.e1c.g5.treesql.lang.functions.datetime

import com.e1c.g5.datalayer.misc.TreeSqlComputationException
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeNature
import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.ast.expressions.IFunctionExpressionDescription
import com.e1c.g5.treesql.ast.expressions.value.DateTimePart
import com.e1c.g5.treesql.domain.QueryParamTerms
import com.e1c.g5.treesql.internal.lang.messages
import com.e1c.g5.treesql.internal.lang.functions.FunctionParameterDeclaration
import com.e1c.g5.treesql.internal.lang.functions.FunctionSignature
import com.e1c.g5.treesql.internal.lang.functions.IComputableFunction
import com.e1c.g5.treesql.internal.lang.functions.IFunctionConstComputationDependencies
import com.e1c.g5.treesql.internal.lang.functions.IFunctionTypeComputationDependencies
import com.e1c.g5.treesql.internal.lang.functions.TreeSqlFunction
import com.e1c.g5.treesql.internal.lang.validation.typeMirrorsToMessage
import com.e1c.g5.treesql.lang.createValidationException
import java.math.BigDecimal
import org.threeten.bp.DateTimeException
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalDateTime
import org.threeten.bp.LocalTime

class DateTimePartChangeFunction(val part: DateTimePart) : TreeSqlFunction(
  name = part.enChangeFunctionName,
  nameRu = part.ruChangeFunctionName,
  FunctionSignature(
    listOf(
      FunctionParameterDeclaration(
        name = if (part.isDate) QueryParamTerms.DATE_VALUE else QueryParamTerms.TIME_VALUE,
        typeNatures = part.nullableTypeNatures,
      ),
      FunctionParameterDeclaration(
        name = QueryParamTerms.VALUE,
        typeNatures = listOf(PrimitiveTypeNature.Decimal)
      )
    )
  )
), IComputableFunction {

  override val isExtension: Boolean get() = true

  /**
   * The description is looked up by part through descriptionOf, so the node kind matches this
   * instance's part.
   */
  override val nodeDescription: IFunctionExpressionDescription
    get() = DateTimePartChangeFunctionExpression.descriptionOf(part)

  override fun getType(
    dependencies: IFunctionTypeComputationDependencies,
    node: FunctionExpression
  ): TypeMirrorDomain {

    // The result type is exactly the first argument's type, nullability included, so changing a
    // field of a nullable date yields a nullable date.
    return dependencies.typeCalculator.getExpressionType(dependencies.typeSystemContext, node.parameters[0])
  }

  override fun compute(
    dependencies: IFunctionConstComputationDependencies,
    node: FunctionExpression,
    arguments: List<Any?>
  ): Any? {

    return compute(operand = arguments[0], value = arguments[1])
  }

  override fun checkParameterDeclarations(
    dependencies: IFunctionTypeComputationDependencies,
    node: FunctionExpression
  ) {

    // getType is reused here because the operand type and the result type are the same.
    val operandType = this.getType(dependencies, node)

    // The part decides which operand types it accepts; a failure reports the function name and a
    // readable form of the operand's type set.
    if (!part.isValidType(operandType)) {

      throw node.createValidationException(
        message = messages.unsupported_function_for_type(
          name = node.name.namePlain,
          type = typeMirrorsToMessage(dependencies.langAlias, operandType.typeSet),
        )
      )
    }
  }

  //Evaluators

  private fun compute(operand: Any?, value: Any?): Any? {

    // A null operand gives null even when value is also null; a null value with a non-null operand
    // fails the require below with IllegalArgumentException.
    if (operand == null) {
      return null
    }

    require(value is BigDecimal)

    // The with calls throw DateTimeException for an out-of-range value or an unsupported field;
    // for example, a day-of-month of 31 on a June date.
    try {
      // toLong() drops any fraction and keeps only the low 64 bits of a very large number, so
      // 5.9 sets the field to 5.
      return when (operand) {
        is LocalDate -> operand.with(part.chronoField, value.toLong())
        is LocalTime -> operand.with(part.chronoField, value.toLong())
        is LocalDateTime -> operand.with(part.chronoField, value.toLong())
        else -> throw IllegalArgumentException()
      }
    }
    catch (ex: DateTimeException) {
      // Only DateTimeException is wrapped; the IllegalArgumentException for other operand types
      // propagates unchanged.
      throw TreeSqlComputationException(
        message = messages.datetime_operation_error_occurred(),
        cause = ex,
      )
    }
  }
}
