/*
 * Implements the query-language substring function on string and binary values, with a start
 * position and an optional end position. Before a query runs, checkParameterDeclarations checks
 * constant positions at once. For query parameters it binds validators that run once their values
 * are known. getType derives the result type and its length from constant positions. compute
 * evaluates constant calls by turning the zero-based start and exclusive end into the one-based
 * start and length that DbSubstringFunction expects.
 */
package com.e1c.g5.treesql.lang.functions

import com.e1c.g5.datalayer.typemirrors.BinaryTypeDescriptor
import com.e1c.g5.datalayer.typemirrors.Length
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeNature
import com.e1c.g5.datalayer.typemirrors.StringTypeDescriptor
import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.datalayer.typemirrors.basevalues.BaseUndefinedValue
import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.ast.expressions.IFunctionExpressionDescription
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.ast.expressions.value.ParameterExpression
import com.e1c.g5.treesql.ast.misc.deepCopy
import com.e1c.g5.treesql.ast.validation.NonNegativeRoundNumberValidator
import com.e1c.g5.treesql.ast.validation.SecondNumberGreaterOrEqualsToFirstValidator
import com.e1c.g5.treesql.domain.QueryParamTerms
import com.e1c.g5.treesql.domain.QueryTerms
import com.e1c.g5.treesql.internal.lang.functions.FunctionParameterDeclaration
import com.e1c.g5.treesql.internal.lang.functions.FunctionSignature
import com.e1c.g5.treesql.internal.lang.functions.IComputableFunction
import com.e1c.g5.treesql.internal.lang.functions.IFunctionConstComputationDependencies
import com.e1c.g5.treesql.internal.lang.functions.IFunctionTypeComputationDependencies
import com.e1c.g5.treesql.internal.lang.functions.TreeSqlFunction
import java.math.BigDecimal

/**
 * Taken as the end position when a call has no end argument, in both getType and compute, so the
 * length becomes this value minus the start.
 */
@Suppress("PropertyName")
const val SUBSTRING_DEFAULT_END_POSITION: Int = 1073741824

/**
 * The two signatures accept the call with or without an end position. Both position parameters are
 * declared constant, and the end may also be Undefined, which later code treats like an absent end
 * when evaluating.
 */
internal object SubstringFunction :
    TreeSqlFunction(
        name = QueryTerms.SUBSTRING_FUNCTION,
        signatures = listOf(
            // substring(str, beginpos:Int, [endpos:Int])
            FunctionSignature(
                listOf(
                    FunctionParameterDeclaration(
                        QueryParamTerms.STRING,
                        listOf(
                            PrimitiveTypeNature.String,
                            PrimitiveTypeNature.Binary,
                            PrimitiveTypeNature.Null,
                        )
                    ),
                    FunctionParameterDeclaration(
                        QueryParamTerms.START_INDEX,
                        listOf(
                            PrimitiveTypeNature.Decimal,
                        ),
                        constant = true
                    ),
                    FunctionParameterDeclaration(
                        QueryParamTerms.END_INDEX,
                        listOf(
                            PrimitiveTypeNature.Decimal,
                            PrimitiveTypeNature.Undefined
                        ),
                        constant = true
                    )
                )
            ),
            // substring(str, beginpos:Int)
            FunctionSignature(
                listOf(
                    FunctionParameterDeclaration(
                        QueryParamTerms.STRING,
                        listOf(
                            PrimitiveTypeNature.String,
                            PrimitiveTypeNature.Binary,
                            PrimitiveTypeNature.Null,
                        )
                    ),
                    FunctionParameterDeclaration(
                        QueryParamTerms.START_INDEX,
                        listOf(
                            PrimitiveTypeNature.Decimal,
                        ),
                        constant = true
                    )
                )
            ),
        )
    ),
    IComputableFunction {

    override val nodeDescription: IFunctionExpressionDescription get() = SubstringFunctionExpression.Description

    // Marks the function as an extension; SubstringFunctionExpression sets isExtensionCall on
    // every node it builds to match.
    override val isExtension get() = true


    override fun checkParameterDeclarations(
        dependencies: IFunctionTypeComputationDependencies,
        node: FunctionExpression
    ) {
        // The start must be a non-negative whole number; the validator gets the node position and
        // the start parameter name in the current language alias.
        val beginPositionValidator = NonNegativeRoundNumberValidator(node.position,
            QueryParamTerms.START_INDEX.inLang(dependencies.langAlias))
        val beginPositionExpression = node.parameters[1]
        // A constant start is validated now. For a query parameter the check is deferred by
        // binding the validator to a deep copy of that parameter, and any other expression kind
        // throws.
        when (beginPositionExpression) {
            is ConstantExpression -> beginPositionValidator.validate(beginPositionExpression.value)
            is ParameterExpression -> dependencies.valueValidatorBindingContainer.bind(beginPositionValidator,
                beginPositionExpression.deepCopy())
            else -> throw IllegalStateException()
        }

        // The end check and the rule that the end is not below the start apply only when a third
        // argument exists.
        if (node.parameters.size > 2) {
            val endPositionValidator = NonNegativeRoundNumberValidator(node.position,
                QueryParamTerms.END_INDEX.inLang(dependencies.langAlias))
            val valuePairValidator = SecondNumberGreaterOrEqualsToFirstValidator(node.position,
                QueryParamTerms.START_INDEX.inLang(dependencies.langAlias),
                QueryParamTerms.END_INDEX.inLang(dependencies.langAlias))

            val endPositionExpression = node.parameters[2]
            when {
                // With both positions constant, every check runs immediately. An Undefined end
                // skips both the end check and the pair check, and any other non-number value
                // fails check().
                beginPositionExpression is ConstantExpression && endPositionExpression is ConstantExpression -> {
                    val endPositionValue = endPositionExpression.value

                    when (endPositionValue) {
                        is BigDecimal -> {
                            endPositionValidator.validate(endPositionValue)
                            valuePairValidator.validate(beginPositionExpression.value, endPositionValue)
                        }
                        else -> check(endPositionValue == BaseUndefinedValue)
                    }
                }
                // Because the start is already known to be a constant or a parameter, this branch
                // means at least one position is a query parameter. A constant end is still
                // checked now, while the pair check needs both values and is bound for later.
                // These expressions are bound as they are, without the deep copy used for the
                // start.
                beginPositionExpression is ParameterExpression ||
                    beginPositionExpression is ConstantExpression && endPositionExpression is ParameterExpression ||
                    endPositionExpression is ConstantExpression -> {

                    when (endPositionExpression) {
                        is ConstantExpression -> {
                            when (val endPositionValue = endPositionExpression.value) {
                                is BigDecimal -> endPositionValidator.validate(endPositionValue)
                                else -> check(endPositionValue == BaseUndefinedValue)
                            }
                        }
                        else -> dependencies.valueValidatorBindingContainer.bind(endPositionValidator, endPositionExpression)
                    }

                    dependencies.valueValidatorBindingContainer.bind(
                        valuePairValidator,
                        beginPositionExpression,
                        endPositionExpression
                    )
                }
                else -> throw IllegalStateException()
            }
        }
    }

    override fun getType(
        dependencies: IFunctionTypeComputationDependencies,
        node: FunctionExpression
    ): TypeMirrorDomain {
        node as SubstringFunctionExpression

        // The start is known only when it is a constant; intValueExact throws if the value has a
        // fraction or falls outside the Int range.
        val beginPos = node.beginPosition.let {
            when (it) {
                is ConstantExpression -> (it.value as BigDecimal).intValueExact()
                else -> null
            }
        }

        // Without an end position the substring runs to the end of the source
        val endPos = node.endPosition.let { endPosition ->
            when (endPosition) {
                // A constant Undefined end falls to the next branch and yields null, which makes
                // the length Unlimited below.
                null -> SUBSTRING_DEFAULT_END_POSITION
                is ConstantExpression -> (endPosition.value as? BigDecimal)?.intValueExact()
                else -> null
            }
        }

        // The length is known only when both positions are fixed. Start 2 and end 5 give a limited
        // length of 3. Start 0 with no end gives SUBSTRING_DEFAULT_END_POSITION. A query parameter
        // in either position, or an Undefined end, gives Unlimited.
        val length = if (beginPos != null && endPos != null)
            Length.Limited.create(endPos - beginPos, false)
        else
            Length.Unlimited

        val type = dependencies.typeCalculator.getExpressionType(
            dependencies.typeSystemContext,
            node.source
        )

        // Null is removed from the source's type set. A typed result is chosen only when exactly
        // one other type remains; otherwise singleOrNull yields null and the else branch applies.
        val typeMirror = type.types.filter {
            it != dependencies.typeMap.null_
        }.singleOrNull()

        val result = when (typeMirror) {
            // A string result keeps the source's case sensitivity and takes the computed length.
            dependencies.typeMap.string -> {
                TypeMirrorDomain.create(
                    dependencies.typeMap,
                    dependencies.typeMap.string,
                    StringTypeDescriptor.create(
                        length,
                        type.stringDescriptor()!!.caseSensitive
                    )
                )
            }
            dependencies.typeMap.binary -> {
                TypeMirrorDomain.create(
                    dependencies.typeMap,
                    dependencies.typeMap.binary,
                    BinaryTypeDescriptor.create(length)
                )
            }
            else -> {
                // A source that is only null, or that has several non-null types, produces a plain
                // null type.
                TypeMirrorDomain.create(
                    dependencies.typeMap,
                    dependencies.typeMap.null_
                )
            }
        }

        // The result is nullable whenever the source is.
        return if (type.isNullable) result.makeNullable() else result
    }

    override fun compute(
        dependencies: IFunctionConstComputationDependencies,
        node: FunctionExpression,
        arguments: List<Any?>
    ): Any? {
        node as SubstringFunctionExpression

        // arguments holds the evaluated values in call order: the source, the start and, when
        // present, the end.
        val beginPosition = arguments[1] as BigDecimal
        // The database function takes a one-based start and a length
        val first = beginPosition + BigDecimal.ONE
        // An absent end, or one that is not a number such as Undefined, is replaced by the default
        // end position.
        val endPosition = arguments.getOrNull(2) as? BigDecimal ?: BigDecimal.valueOf(SUBSTRING_DEFAULT_END_POSITION.toLong())
        val length = endPosition - beginPosition

        // For start 2 and end 5, this passes first 3 and length 3, which covers zero-based
        // positions 2 to 4 of the source.
        return DbSubstringFunction.compute(dependencies, node, listOf(arguments[0], first, length))
    }
}
