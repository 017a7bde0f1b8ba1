/*
 * Defines a one-argument function that extracts one date-time part from a date, time or date-time
 * value as a decimal number. The parameter accepts the part's nullable type natures.
 * checkParameterDeclarations rejects operand types the part does not support. getType yields a
 * decimal that is nullable when the operand is, and compute evaluates constant arguments by
 * reading part.chronoField. nodeDescription links the function to the matching shared description
 * in DateTimePartFunctionExpression, which in turn holds one instance of this class per part.
 */
package com.e1c.g5.treesql.lang.functions.datetime

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.typemirrors.DecimalTypeDescriptor
import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.datalayer.types.misc.sysEnName
import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.ast.expressions.IExpression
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
import org.threeten.bp.temporal.ChronoField

/**
 * Both default names are built from the chrono field's enum name, so HOUR_OF_DAY gives the text
 * DateTimePart_HOUR_OF_DAY for name and nameRu alike.
 */
class DateTimePartFunction(val part: DateTimePart,
                                                     name: ShortName = ShortName.sysEnName("DateTimePart_${part.chronoField.name}"),
                                                     nameRu: ShortName = ShortName.sysEnName("DateTimePart_${part.chronoField.name}")) :
    TreeSqlFunction(name, nameRu, FunctionSignature(listOf(FunctionParameterDeclaration(QueryParamTerms.VALUE, part.nullableTypeNatures)))),
    IComputableFunction {

    /**
     * For callers holding only a ChronoField; DateTimePart.of maps it to the part, and both names
     * must be passed explicitly.
     */
    constructor(chronoField: ChronoField, name: ShortName, nameRu: ShortName)
            : this(DateTimePart.of(chronoField), name, nameRu)

    override val nodeDescription: IFunctionExpressionDescription
        get() = DateTimePartFunctionExpression.descriptionOf(part)

    override fun getType(dependencies: IFunctionTypeComputationDependencies, node: FunctionExpression): TypeMirrorDomain {
        // Nullability follows the first parameter's computed type, so a non-nullable operand gives
        // a non-nullable result; precision is part.integerPartLength digits with scale 0.
        return TypeMirrorDomain.create(dependencies.typeMap,
            dependencies.typeCalculator.getExpressionType(dependencies.typeSystemContext,node.parameters.first())
                .isNullable,
            dependencies.typeMap.decimal,
            DecimalTypeDescriptor.create(part.integerPartLength, 0))
    }

    override fun checkParameterDeclarations(dependencies: IFunctionTypeComputationDependencies,
                                            node: FunctionExpression) {
        val operandType = dependencies.typeCalculator.getExpressionType(dependencies.typeSystemContext, node.parameters[0])
        // part.isValidType decides which operand types are accepted; the exception is created from
        // the node, and its message names the function and the operand's type set.
        if (!part.isValidType(operandType)){
            throw node.createValidationException(
                messages.unsupported_function_for_type(node.name.namePlain, typeMirrorsToMessage(dependencies.langAlias, operandType.typeSet)))
        }
    }

    override fun compute(dependencies: IFunctionConstComputationDependencies,
                         node: FunctionExpression,
                         arguments: List<Any?>): BigDecimal? {
        return compute(arguments[0])
    }

    /**
     * A null argument yields null; otherwise the field value is wrapped in BigDecimal, so a
     * LocalTime of 10:15 with HOUR_OF_DAY gives 10.
     */
    private fun compute(arg: Any?) : BigDecimal? {
       return if(arg == null){
            null
        } else {
           try {
               // Any argument that is not a LocalDate, LocalTime or LocalDateTime throws
               // IllegalArgumentException with no message.
               BigDecimal (when (arg) {
                   is LocalDate -> arg.get(part.chronoField)
                   is LocalTime -> arg.get(part.chronoField)
                   is LocalDateTime -> arg.get(part.chronoField)
                   else -> throw IllegalArgumentException()
               })
           } catch (e: DateTimeException) {
                // A DateTimeException, for example HOUR_OF_DAY read from a LocalDate, is rethrown
                // as IllegalStateException with a localized message, keeping the original as
                // cause.
                throw IllegalStateException(messages.datetime_operation_error_occurred(), e)
           }
        }
    }
}
