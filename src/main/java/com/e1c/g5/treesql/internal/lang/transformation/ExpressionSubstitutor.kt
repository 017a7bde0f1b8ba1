/*
 * Rewrites a single expression node into equivalent forms built from other AST nodes. String or
 * binary addition becomes concatenation, and date, time, datetime and duration arithmetic becomes
 * duration-conversion, date-diff and date-add function calls. BETWEEN becomes an AND of two
 * comparisons. processExpression dispatches on the node kind; for arithmetic, the branch is chosen
 * from operand types that getType takes from the type calculator. A node that matches no rule is
 * returned as the same instance, so a caller can apply this to every node it visits.
 */
package com.e1c.g5.treesql.internal.lang.transformation

import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMap
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMirror
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMirror.Decimal
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMirror.Duration
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMirror.LocalDate
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMirror.LocalDateTime
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMirror.LocalTime
import com.e1c.g5.datalayer.typemirrors.TypeMirror
import com.e1c.g5.datalayer.typemirrors.UnknownTypeMirror
import com.e1c.g5.treesql.ast.withoutParent
import com.e1c.g5.treesql.ast.withPosition
import com.e1c.g5.treesql.ast.expressions.ArithmeticExpression
import com.e1c.g5.treesql.ast.expressions.ArithmeticOperation
import com.e1c.g5.treesql.ast.expressions.CompareExpression
import com.e1c.g5.treesql.ast.expressions.CompareOperator
import com.e1c.g5.treesql.ast.expressions.ConcatenationExpression
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.check.BetweenExpression
import com.e1c.g5.treesql.ast.expressions.logical.LogicalMultiExpression
import com.e1c.g5.treesql.ast.expressions.logical.LogicalOperator
import com.e1c.g5.treesql.ast.expressions.value.DateTimePart
import com.e1c.g5.treesql.ast.expressions.value.DurationPart
import com.e1c.g5.treesql.ast.misc.deepCopy
import com.e1c.g5.treesql.internal.lang.transformation.compound.ITypeSystemContext
import com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation.ITypeCalculator
import com.e1c.g5.treesql.lang.functions.datetime.DateTimeAddFunctionExpression
import com.e1c.g5.treesql.lang.functions.datetime.DateTimeDiffFunctionExpression
import com.e1c.g5.treesql.lang.functions.datetime.DurationConvertFunctionExpression
import com.e1c.g5.treesql.lang.functions.datetime.DurationFromNumberFunctionExpression
import kotlin.sequences.singleOrNull
import kotlin.sequences.minus

/**
 * Transformer of the expression tree that replaces arithmetic and BETWEEN expressions
 * with equivalent concatenation, function and comparison expressions.
 */
class ExpressionSubstitutor(private val typeSystemContext: ITypeSystemContext,
                            private val typeCalculator: ITypeCalculator) {

    /**
     * Read through the context on every access rather than stored, so it always reflects the
     * context's current map.
     */
    private val typeMap: PrimitiveTypeMap
        get() = typeSystemContext.typeMap

    /**
     * Looks only at the given node and never descends into its operands, so nested arithmetic or
     * BETWEEN inside the result is left for the caller to process.
     */
    fun processExpression(node: IExpression): IExpression {
        return when (node) {
            is ArithmeticExpression -> processArithmeticExpression(node)
            is BetweenExpression -> processBetweenExpression(node)

            else -> node
        }
    }

    private fun processArithmeticExpression(node: ArithmeticExpression): IExpression {
        // The left operand's type alone picks the temporal branch; the right operand is typed
        // later inside that branch.
        val firstType = getType(node.first)

        // Concatenation is tested before the temporal dispatch, so string or binary addition never
        // reaches the date and duration rewrites.
        if (isConcatenation(node, firstType)) {
            // Unlike the other rewrites, the operands are detached from their parent with
            // withoutParent and reused rather than deep-copied; the new node takes the original
            // node's position.
            return ConcatenationExpression(
                node.first.withoutParent(),
                node.second.withoutParent()
            ).withPosition(node.position)
        }

        // A null type (zero or several candidate types) or any non-temporal type leaves the
        // arithmetic node unchanged.
        return when (firstType) {
            is Duration -> processDurationArithmeticExpression(node)
            is LocalDate -> processDateArithmeticExpression(node)
            is LocalTime -> processTimeArithmeticExpression(node)
            is LocalDateTime -> processDateTimeArithmeticExpression(node)

            else -> node
        }
    }

    /**
     * The null type is removed before picking a single type. For example, {string, null} gives
     * string, {string, integer} gives null because two candidates remain, and {null} gives null
     * because nothing remains.
     */
    private fun getType(expression: IExpression): TypeMirror? {
        val types = typeCalculator.getExpressionType(typeSystemContext, expression).types
        return types.minus(typeMap.null_).singleOrNull()
    }

    /**
     * True only for ADDITION. If the left type is string or binary, it is true at once. If the
     * left type is unknown or ambiguous, the right type decides. So unknown + string is
     * concatenation, but integer + string is not, because the left type is known and is neither
     * string nor binary.
     */
    private fun isConcatenation(node: ArithmeticExpression, firstType: TypeMirror?): Boolean {
        return node.operation == ArithmeticOperation.ADDITION && when (firstType) {
            typeMap.string, typeMap.binary -> true
            null, typeMap.unknown -> when (getType(node.second)) {
                typeMap.string, typeMap.binary -> true
                else -> false
            }
            else -> false
        }
    }

    /**
     * An unknown right operand is treated as if it had the expected type, so the rewrite still
     * happens when typing failed. A known but unexpected type leaves the node as it is.
     */
    private fun processDurationArithmeticExpression(node: ArithmeticExpression): IExpression {
        val secondType = getType(node.second)

        return when (node.operation) {
            ArithmeticOperation.ADDITION, ArithmeticOperation.SUBTRACTION -> {
                when (secondType) {
                    is Duration, is UnknownTypeMirror -> {
                        // Both operands pass through DurationConvertFunctionExpression with
                        // MILLIS, the original operation is applied to the two results, and
                        // DurationFromNumberFunctionExpression with MILLIS wraps the number back
                        // up.
                        DurationFromNumberFunctionExpression(
                            DurationPart.MILLIS,
                            ArithmeticExpression.of(
                                node.operation,
                                DurationConvertFunctionExpression(
                                    DurationPart.MILLIS,
                                    node.first.deepCopy(true).withPosition(node.first.position)
                                ),
                                DurationConvertFunctionExpression(
                                    DurationPart.MILLIS,
                                    node.second.deepCopy(true).withPosition(node.second.position)
                                )
                            )
                        )
                    }

                    else -> node
                }
            }

            // For scaling, only the left operand is converted with MILLIS; the right operand must
            // be a Decimal, Integer or Long number (or unknown) and is used as is.
            ArithmeticOperation.MULTIPLICATION, ArithmeticOperation.DIVISION -> {
                when (secondType) {
                    is Decimal, is PrimitiveTypeMirror.Integer, is PrimitiveTypeMirror.Long, is UnknownTypeMirror -> {
                        DurationFromNumberFunctionExpression(
                            DurationPart.MILLIS,
                            ArithmeticExpression.of(
                                node.operation,
                                DurationConvertFunctionExpression(
                                    DurationPart.MILLIS,
                                    node.first.deepCopy(true).withPosition(node.first.position)
                                ),
                                node.second.deepCopy(true).withPosition(node.second.position)
                            )
                        )
                    }

                    else -> node
                }
            }

            else -> node
        }
    }

    /**
     * Only Date - Date and Date + Duration are rewritten, with day granularity. Any other
     * combination, such as Date - Duration, falls through unchanged.
     */
    private fun processDateArithmeticExpression(node: ArithmeticExpression): IExpression {
        val secondType = getType(node.second)

        // The diff function receives the right operand before the left one; keep that order when
        // changing this, because every subtraction rewrite below uses it.
        return if (node.operation == ArithmeticOperation.SUBTRACTION && (secondType is LocalDate || secondType is UnknownTypeMirror)) {
            // Date - Date
            DurationFromNumberFunctionExpression(DurationPart.DAYS,
                DateTimeDiffFunctionExpression(
                    DateTimeDiffFunctionExpression.Days,
                    node.second.deepCopy(true).withPosition(node.second.position),
                    node.first.deepCopy(true).withPosition(node.first.position)
                )
            )
        } else if (node.operation == ArithmeticOperation.ADDITION && (secondType is Duration || secondType is UnknownTypeMirror)) {
            // Date + Duration
            DateTimeAddFunctionExpression(
                DateTimePart.DAY_OF_MONTH,
                node.first.deepCopy(true).withPosition(node.first.position),
                DurationConvertFunctionExpression(
                    DurationPart.DAYS,
                    node.second.deepCopy(true).withPosition(node.second.position)
                )
            )
        } else {
            // Other operations, or a right operand of a known unsupported type, leave the node
            // unchanged.
            node
        }
    }

    /**
     * Mirrors the date rules with millisecond granularity: Time - Time becomes a millisecond diff,
     * and Time + Duration adds the duration in milliseconds to the MILLI_OF_SECOND part.
     */
    private fun processTimeArithmeticExpression(node: ArithmeticExpression): IExpression {
        val secondType = getType(node.second)

        return if (node.operation == ArithmeticOperation.SUBTRACTION && (secondType is LocalTime || secondType is UnknownTypeMirror)) {
            // Time - Time
            DurationFromNumberFunctionExpression(DurationPart.MILLIS,
                DateTimeDiffFunctionExpression(
                    DateTimeDiffFunctionExpression.Milliseconds,
                    node.second.deepCopy(true).withPosition(node.second.position),
                    node.first.deepCopy(true).withPosition(node.first.position)
                )
            )
        } else if (node.operation == ArithmeticOperation.ADDITION && (secondType is Duration || secondType is UnknownTypeMirror)) {
            // Time + Duration
            DateTimeAddFunctionExpression(
                DateTimePart.MILLI_OF_SECOND,
                node.first.deepCopy(true).withPosition(node.first.position),
                DurationConvertFunctionExpression(
                    DurationPart.MILLIS,
                    node.second.deepCopy(true).withPosition(node.second.position)
                )
            )
        } else {
            // Time - Duration and all other combinations are left unchanged.
            node
        }
    }

    /**
     * Same millisecond-based rewrite as for time values, applied when the left operand is a
     * LocalDateTime.
     */
    private fun processDateTimeArithmeticExpression(node: ArithmeticExpression): IExpression {
        val secondType = getType(node.second)

        return if (node.operation == ArithmeticOperation.SUBTRACTION && (secondType is LocalDateTime || secondType is UnknownTypeMirror)) {
            // DateTime - DateTime
            DurationFromNumberFunctionExpression(DurationPart.MILLIS,
                DateTimeDiffFunctionExpression(
                    DateTimeDiffFunctionExpression.Milliseconds,
                    node.second.deepCopy(true).withPosition(node.second.position),
                    node.first.deepCopy(true).withPosition(node.first.position)
                )
            )
        } else if (node.operation == ArithmeticOperation.ADDITION && (secondType is Duration || secondType is UnknownTypeMirror)) {
            // DateTime + Duration
            DateTimeAddFunctionExpression(
                DateTimePart.MILLI_OF_SECOND,
                node.first.deepCopy(true).withPosition(node.first.position),
                DurationConvertFunctionExpression(
                    DurationPart.MILLIS,
                    node.second.deepCopy(true).withPosition(node.second.position)
                )
            )
        } else {
            // DateTime - Duration and all other combinations are left unchanged.
            node
        }
    }


    /**
     * Expands "check BETWEEN first AND second" into "check >= first AND check <= second", so both
     * bounds are inclusive. The check expression is deep-copied separately for each comparison and
     * so appears twice in the result. Each comparison keeps the BETWEEN node's validateType flag
     * and takes its bound's position for error reporting.
     */
    private fun processBetweenExpression(node: BetweenExpression): IExpression {
        val newNode = LogicalMultiExpression.Description.create(
            LogicalOperator.AND,
            CompareExpression(
                CompareOperator.GREATER_OR_EQ,
                node.check.deepCopy(true),
                node.first.deepCopy(true),
                node.validateType
            ).withPosition(node.first.position),
            CompareExpression(
                CompareOperator.LESS_OR_EQ,
                node.check.deepCopy(true),
                node.second.deepCopy(true),
                node.validateType
            ).withPosition(node.second.position)
        )

        // The combined AND node takes the original BETWEEN position, so the whole rewritten
        // condition still points at the source range.
        return newNode.withPosition(node.position)
    }

    companion object {

        /**
         * Creates a substitutor for the given context and processes the expression with it.
         */
        fun processExpression(
            typeSystemContext: ITypeSystemContext,
            typeCalculator: ITypeCalculator,
            node: IExpression
        ) : IExpression {
            // A new substitutor is built for each call; it holds no state beyond the two
            // dependencies, so nothing carries over between calls.
            return ExpressionSubstitutor(typeSystemContext, typeCalculator).processExpression(node)
        }
    }
}
