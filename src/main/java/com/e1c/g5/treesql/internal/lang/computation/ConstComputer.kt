/*
 * Evaluates TreeSQL value expressions whose result does not depend on table data, including
 * expressions that read query parameters and derivative parameters. Each call to compute first
 * walks the whole tree with getComputationVerdict and getDependenciesVerdict to decide whether
 * every node can be evaluated here. The verdict is CanBeComputed, NeedParameters or
 * CanNotBeComputed, and NegativeOutcomeDeterminer merges the verdicts of child nodes. Only when
 * the tree passes does the visitor evaluate it through computeInt. Evaluation treats Kotlin null
 * as SQL NULL and mostly follows three-valued logic. Derivative parameters are resolved
 * recursively through compute with parameter values always allowed.
 */
package com.e1c.g5.treesql.internal.lang.computation

import com.e1c.g5.datalayer.mapping.IDbTypeRegistry
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.misc.TreeSqlComputationException
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMap
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMirror
import com.e1c.g5.datalayer.typemirrors.StructuralTypeMirror
import com.e1c.g5.datalayer.typemirrors.basevalues.getTypeMirror
import com.e1c.g5.datalayer.typemirrors.basevalues.StructuralValue
import com.e1c.g5.datalayer.typemirrors.spi.ITypeMirrorRegistry
import com.e1c.g5.datalayer.views.IReferenceView
import com.e1c.g5.datalayer.views.IViewProvider
import com.e1c.g5.treesql.ComputationResult
import com.e1c.g5.treesql.DerivativeParameter
import com.e1c.g5.treesql.ExpressionDerivativeParameter
import com.e1c.g5.treesql.IConstComputer
import com.e1c.g5.treesql.SingleValueTransformingDerivativeParameter
import com.e1c.g5.treesql.ValuePairTransformingDerivativeParameter
import com.e1c.g5.treesql.ast.PropertyKind
import com.e1c.g5.treesql.ast.expressions.ArithmeticExpression
import com.e1c.g5.treesql.ast.expressions.ArithmeticOperation
import com.e1c.g5.treesql.ast.expressions.CaseExpression
import com.e1c.g5.treesql.ast.expressions.CompareExpression
import com.e1c.g5.treesql.ast.expressions.CompareOperator
import com.e1c.g5.treesql.ast.expressions.ConcatenationExpression
import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.IsDistinctFromExpression
import com.e1c.g5.treesql.ast.expressions.RemoveTypesExpression
import com.e1c.g5.treesql.ast.expressions.RestrictedTypesExpression
import com.e1c.g5.treesql.ast.expressions.Sign
import com.e1c.g5.treesql.ast.expressions.StructureExpression
import com.e1c.g5.treesql.ast.expressions.StructureFieldExpression
import com.e1c.g5.treesql.ast.expressions.TupleExpression
import com.e1c.g5.treesql.ast.expressions.UnarySignExpression
import com.e1c.g5.treesql.ast.expressions.check.InListExpression
import com.e1c.g5.treesql.ast.expressions.check.IsNullExpression
import com.e1c.g5.treesql.ast.expressions.check.RefsExpression
import com.e1c.g5.treesql.ast.expressions.dbms.BitwiseAndExpression
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.ComposeExpression
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.DbArbitraryDmfFunctionExpression
import com.e1c.g5.treesql.ast.expressions.logical.LogicalMultiExpression
import com.e1c.g5.treesql.ast.expressions.logical.LogicalNotExpression
import com.e1c.g5.treesql.ast.expressions.logical.LogicalOperator
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.ast.expressions.value.ParameterExpression
import com.e1c.g5.treesql.astprocessing.QueryNodeVisitorShallowBase
import com.e1c.g5.treesql.internal.lang.messages
import com.e1c.g5.treesql.internal.lang.functions.IComputableFunction
import com.e1c.g5.treesql.internal.lang.functions.IFunctionConstComputationDependencies
import com.e1c.g5.treesql.internal.lang.functions.IFunctionRegistry
import com.e1c.g5.treesql.internal.lang.functions.SpecificFunctionExpressionBase
import com.e1c.g5.treesql.internal.lang.transformation.compound.ITypeSystemContext
import com.e1c.g5.treesql.internal.lang.transformation.context.linking.getNamedView
import com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation.ITypeCalculator
import com.e1c.g5.treesql.lang.parameters.ParameterMetaContainer
import com.e1c.g5.treesql.lang.parameters.TreeSqlParameter
import com.e1c.g5.treesql.lang.transformation.context.getFunction
import com.e1c.g5rt.bytes.ByteString
import com.e1c.g5rt.types.IG5Type
import com.e1c.g5rt.types.utils.INamespaceContext
import com.e1c.g5rt.types.utils.QNames
import com.e1c.g5rt.utils.common.BigDecimalUtil
import com.e1c.g5rt.utils.common.LangAlias

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.Collator
import org.threeten.bp.DayOfWeek
import org.threeten.bp.Duration

/**
 * Вычислитель константных выражений-значений.
 *
 * Вычисляет как выражения, состоящие целиком из констант, так и выражения, в которых есть параметры запроса.
 * Значения параметров используются, только если это разрешено флагом useParameterValues в [compute].
 *
 */
internal class ConstComputer(
    private val collator: Collator,
    private val langAlias: LangAlias,
    private val namespaceContext: INamespaceContext,
    private val ownerName: QNames?,
    private val typeSystemContext: ITypeSystemContext,
    private val viewProvider: IViewProvider,
    private val functionRegistry: IFunctionRegistry,
    private val dbTypeRegistry: IDbTypeRegistry,
    private val typeCalculator: ITypeCalculator,
    private val parameterValues: ParameterMetaContainer?,
    private val derivativeParameters: Map<ShortName, DerivativeParameter>,
    private val beginOfWeek: DayOfWeek
) : QueryNodeVisitorShallowBase<Any?, Unit>(), IConstComputer {

    /**
     * Реестр отображений типов.
     */
    private val typeMirrorRegistry: ITypeMirrorRegistry<IG5Type>
        get() = typeSystemContext.typeMirrorRegistry

    /**
     * Read from typeSystemContext on every access and used to map runtime values to type mirrors
     * in getTypeMirror and when building StructuralValue instances.
     */
    private val typeMap: PrimitiveTypeMap
        get() = typeSystemContext.typeMap

    /**
     * Passed to every IComputableFunction.compute call. Its getters delegate to the enclosing
     * instance on each read, so functions see the same registry and week start as this computer.
     */
    private val functionDependencies: IFunctionConstComputationDependencies = object : IFunctionConstComputationDependencies {
        override val typeMirrorRegistry: ITypeMirrorRegistry<IG5Type>
            get() = this@ConstComputer.typeMirrorRegistry

        override val beginOfWeek: DayOfWeek
            get() = this@ConstComputer.beginOfWeek
    }

    /**
     * Evaluation never starts unless the entire tree was approved, so the visitors below may
     * assume that every node they reach is supported. considerContext is forwarded as the
     * useParameterValues flag. Evaluation errors such as division by zero or type mismatches
     * propagate to the caller as exceptions.
     */
    override fun compute(node: IExpression, considerContext: Boolean): ComputationResult {
        val verdict = getComputationVerdict(node, considerContext)
        // Only a negative verdict may reach getNegativeComputationResult, because CanBeComputed
        // throws there.
        if (verdict != ComputationVerdict.CanBeComputed) {
            return verdict.getNegativeComputationResult()
        }
        return ComputationResult.Computed(computeInt(node))
    }

    /**
     * Evaluates without any verdict check, so it must only be reached from an approved tree. visit
     * dispatches to the matching visitX method, and node kinds without an override fall through to
     * defaultResult and throw.
     */
    private fun computeInt(node: IExpression): Any? {
        return visit(node, Unit)
    }

    /**
     * A derivative parameter is computed from its definition in derivativeParameters. An ordinary
     * parameter is read from parameterValues: a single value yields the value itself, and a list
     * parameter yields its values collection. checkNotNull throws IllegalStateException when no
     * container was supplied, and a type-only parameter throws as well.
     */
    override fun visitParameterExpression(node: ParameterExpression, param: Unit): Any? {
        return if (node.derivative) {
            computeDerivativeParameter(node.name)
        } else {
            val parameterMetaContainer = checkNotNull(parameterValues) {
                "Parameter values required to get parameter expression value"
            }
            when (val parameter = parameterMetaContainer.getParameter(node.name, node.position)) {
                is TreeSqlParameter.SingleValue -> parameter.value
                is TreeSqlParameter.ListValue -> parameter.values
                is TreeSqlParameter.TypeOnly -> error("Expected parameter with value for ${node.name}, but got ${parameter::class.java}")
            }
        }
    }

    /**
     * For a parameter leaf, a container holding no value for the name gives NeedParameters even
     * when useParameterValues is true. When the container has a value or is absent, the leaf
     * depends only on the flag. For example, with useParameterValues false any plain parameter
     * gives NeedParameters.
     */
    private fun getComputationVerdict(node: IExpression, useParameterValues: Boolean): ComputationVerdict {
        if (node is ParameterExpression) {
            return if (node.derivative) {
                getDerivativeParameterComputationVerdict(node.name, useParameterValues)
            } else if (parameterValues != null && parameterValues.getParameter(node.name) !is TreeSqlParameter.IWithValue<*>) {
                ComputationVerdict.NeedParameters
            } else if (!useParameterValues) {
                ComputationVerdict.NeedParameters
            } else {
                ComputationVerdict.CanBeComputed
            }
        }
        // Function-specific expression subclasses are accepted without a COMPUTABLE_EXPRESSIONS
        // lookup, and every other node kind must be listed there.
        if (node !is SpecificFunctionExpressionBase && node.description !in COMPUTABLE_EXPRESSIONS) {
            return ComputationVerdict.CanNotBeComputed
        }
        // A function call also requires the registry to resolve it to an IComputableFunction.
        // visitFunctionExpression repeats the same lookup and relies on this check.
        if (node is FunctionExpression) {
            val function = functionRegistry.getFunction(namespaceContext, langAlias, node)
            if (function !is IComputableFunction) {
                return ComputationVerdict.CanNotBeComputed
            }
        }
        // The node itself is acceptable, so the verdict now depends on all of its subexpressions.
        return getDependenciesVerdict(node, useParameterValues)
    }

    /**
     * An unknown name makes requireNotNull throw IllegalArgumentException.
     */
    override fun computeDerivativeParameter(parameterName: ShortName): Any? {
        val parameter = requireNotNull(derivativeParameters[parameterName]) {
            "Derivative parameter $parameterName not found"
        }
        return computeDerivativeParameter(parameter)
    }

    /**
     * Mirrors the structure of the derivative parameter, so its verdict is the verdict of the
     * expressions it is built from. For a value pair, CanNotBeComputed on either side wins over
     * NeedParameters on the other.
     */
    private fun getDerivativeParameterComputationVerdict(
        parameterName: ShortName,
        useParameterValues: Boolean,
    ): ComputationVerdict {
        val parameter = requireNotNull(derivativeParameters[parameterName]) {
            "Derivative parameter $parameterName not found"
        }
        return when (parameter) {
            is ExpressionDerivativeParameter ->
                getComputationVerdict(parameter.expression, useParameterValues)
            is SingleValueTransformingDerivativeParameter ->
                getComputationVerdict(parameter.value, useParameterValues)
            is ValuePairTransformingDerivativeParameter -> {
                val outcomeDeterminer = NegativeOutcomeDeterminer()
                outcomeDeterminer.accountResult(getComputationVerdict(parameter.first, useParameterValues))
                outcomeDeterminer.accountResult(getComputationVerdict(parameter.second, useParameterValues))
                outcomeDeterminer.outcome ?: ComputationVerdict.CanBeComputed
            }
        }
    }

    /**
     * Each source expression goes through the public compute with parameter values allowed, so it
     * gets its own verdict check. A negative result fails the cast to Computed with
     * ClassCastException. For a pair, first is evaluated before second, and both are evaluated
     * before the transformer runs.
     */
    private fun computeDerivativeParameter(parameter: DerivativeParameter): Any? {
        return when (parameter) {
            is ExpressionDerivativeParameter ->
                (compute(parameter.expression, true) as ComputationResult.Computed).result
            is SingleValueTransformingDerivativeParameter -> {
                val valueToTransform = (compute(parameter.value, true) as ComputationResult.Computed).result
                parameter.transformer.transform(valueToTransform)
            }
            is ValuePairTransformingDerivativeParameter -> {
                val first = (compute(parameter.first, true) as ComputationResult.Computed).result
                val second = (compute(parameter.second, true) as ComputationResult.Computed).result
                parameter.transformer.transform(first, second)
            }
        }
    }

    /**
     * Any node kind without its own visit override ends up here, so unsupported nodes fail loudly
     * instead of yielding a value.
     */
    override fun defaultResult(param: Unit): Nothing = throw UnsupportedOperationException()

    /**
     * Three-valued AND/OR over any number of operands, with the first operand seeding the result.
     * For AND, a false operand returns immediately. A null operand keeps false, or else makes the
     * result null. For example, AND over [true, null, true] gives null, and AND over [null, false]
     * gives false. OR is symmetric with true. An empty operand list yields null.
     */
    override fun visitLogicalMultiExpression(node: LogicalMultiExpression, param: Unit): Any? {
        var resultInitialized = false
        var result: Boolean? = null
        for (computedOperand in node.operands) {
            // Each operand is expected to be Boolean or null, and any other type fails the cast.
            val operandResult = computeInt(computedOperand) as Boolean?
            if (!resultInitialized) {
                resultInitialized = true
                result = operandResult
            } else {
                result = when (node.operator) {
                    LogicalOperator.AND -> {
                        when (operandResult) {
                            null -> if (result == false) false else null
                            false -> return false
                            true -> result
                        }
                    }
                    LogicalOperator.OR -> {
                        when (operandResult) {
                            null -> if (result == true) true else null
                            false -> result
                            true -> return true
                        }
                    }
                }
            }
        }
        return result
    }

    override fun visitFunctionExpression(node: FunctionExpression, param: Unit): Any? {
        // Arguments are evaluated eagerly, including null ones, so the function itself decides how
        // to treat NULL inputs.
        val arguments = node.parameters.map { computeInt(it) }
        val function = functionRegistry.getFunction(namespaceContext, langAlias, node)
        check(function is IComputableFunction) { "function ${node.name} is not computable" }
        return function.compute(functionDependencies, node, arguments)
    }

    /**
     * Handles both CASE forms. With a check value, each predicate is compared to it with EQ.
     * Without one, a predicate must compute to exactly true. The first matching alternative wins,
     * and values of the other branches are never evaluated. When nothing matches and there is no
     * else branch, the result is null.
     */
    override fun visitCaseExpression(node: CaseExpression, param: Unit): Any? {
        val checkValue = node.check?.let { computeInt(it) }
        // A NULL check value equals nothing, so all alternatives are skipped and only the else
        // branch is evaluated.
        if (node.check != null && checkValue == null) {
            return node.elseValue?.let { computeInt(it) }
        }
        node.alternatives.forEach { (predicate, value) ->
            val computedPredicate = computeInt(predicate) ?: return@forEach
            val matches = if (node.check != null) {
                computeCompare(
                    collator,
                    typeMirrorRegistry, dbTypeRegistry,
                    CompareOperator.EQ,
                    checkValue,
                    computedPredicate
                ) ?: return@forEach
            } else {
                computedPredicate == true
            }
            if (matches) {
                return computeInt(value)
            }
        }
        return node.elseValue?.let { computeInt(it) }
    }

    override fun visitLogicalNotExpression(node: LogicalNotExpression, param: Unit): Any? {
        // NOT of NULL stays NULL, and any non-null operand must be Boolean.
        val operand = computeInt(node.operand) ?: return null
        return !(operand as Boolean)
    }

    override fun visitConstantExpression(node: ConstantExpression, param: Unit): Any? {
        return node.value
    }

    /**
     * Both sides are evaluated before the NULL test. A NULL on either side yields NULL without
     * calling computeCompare. computeCompare receives the collator for string ordering and both
     * registries for typed comparison.
     */
    override fun visitCompareExpression(node: CompareExpression, param: Unit): Any? {
        val first = computeInt(node.first)
        val second = computeInt(node.second)
        if (first == null || second == null) {
            return null
        }
        return computeCompare(collator, typeMirrorRegistry, dbTypeRegistry, node.operator, first, second)
    }

    /**
     * Both operands must be BigDecimal with non-negative scale. The result scale comes from the
     * decimal descriptor that the type calculator assigns to this node, and the `!!` requires the
     * node's type to have one. For example, 1 / 3 with a fractional length of 2 divides to 0.33
     * with HALF_UP rounding, and 2 / 3 gives 0.67.
     */
    override fun visitArithmeticExpression(node: ArithmeticExpression, param: Unit): Any? {
        val first = computeInt(node.first)
        val second = computeInt(node.second)
        if (first == null || second == null) {
            return null
        }
        first as BigDecimal
        second as BigDecimal
        check(first.scale() >= 0)
        check(second.scale() >= 0)
        val expectedDescriptor = typeCalculator.getExpressionType(typeSystemContext, node).decimalDescriptor()!!
        return BigDecimalUtil.round(
            when (node.operation) {
                ArithmeticOperation.ADDITION -> first + second
                ArithmeticOperation.SUBTRACTION -> first - second
                ArithmeticOperation.MULTIPLICATION -> first * second
                ArithmeticOperation.DIVISION -> {
                    // A zero divisor raises the user-facing computation exception instead of
                    // ArithmeticException from BigDecimal.
                    if (second.signum() == 0) {
                        throw TreeSqlComputationException(messages.division_by_zero())
                    }
                    first.divide(
                        second,
                        expectedDescriptor.fractionalPartLength,
                        RoundingMode.HALF_UP
                    )
                }
                ArithmeticOperation.MODULO -> {
                    if (second.signum() == 0) {
                        throw TreeSqlComputationException(messages.division_by_zero())
                    }
                    // The sign of the remainder follows the dividend, as with BigDecimal.rem. For
                    // example, -7 % 3 is -1.
                    first % second
                }
            },
            expectedDescriptor.fractionalPartLength
        )
    }

    /**
     * Only decimals and durations support a unary sign. A NULL operand stays NULL, and any other
     * type throws IllegalArgumentException.
     */
    override fun visitUnarySignExpression(node: UnarySignExpression, param: Unit): Any? {
        val operand = computeInt(node.operand) ?: return null
        return when (operand) {
            is BigDecimal -> when (node.sign) {
                Sign.PLUS -> operand.plus()
                Sign.MINUS -> operand.negate()
            }
            is Duration -> when (node.sign) {
                Sign.PLUS -> operand
                Sign.MINUS -> operand.negated()
            }
            else -> throw IllegalArgumentException("Unary sign not implemented for ${operand.javaClass}")
        }
    }

    /**
     * An empty list is decided before the NULL check, so x IN () is false and x NOT IN () is true
     * even when x is NULL. Otherwise a NULL check value gives NULL. An equal item decides at once.
     * If no item is equal but some comparison is NULL, the result is NULL. For example, 1 IN (2,
     * NULL) gives NULL and 1 NOT IN (2, 3) gives true.
     */
    override fun visitInListExpression(node: InListExpression, param: Unit): Any? {
        val checkValue = computeInt(node.check)
        // Every item is evaluated before any comparison, including on the empty-list and
        // NULL-check paths.
        val itemValues = node.list.map { computeInt(it) }
        if (node.list.isEmpty()) {
            return node.not
        }
        if (checkValue == null) {
            return null
        }
        var wasNull = false
        for (itemValue in itemValues) {
            when (
                computeCompare(
                    collator,
                    typeMirrorRegistry, dbTypeRegistry,
                    CompareOperator.EQ, checkValue, itemValue
                )
            ) {
                true -> return !node.not
                null -> wasNull = true
                else -> {
                    // nothing
                }
            }
        }
        return if (wasNull) null else node.not
    }

    /**
     * Always yields a Boolean, never NULL, and the not flag turns IS NULL into IS NOT NULL.
     */
    override fun visitIsNullExpression(node: IsNullExpression, param: Unit): Any? {
        return computeInt(node.operand)
            .let { if (node.not) it != null else it == null }
    }

    /**
     * The runtime type of the first value selects the operation, and the second value is cast to
     * the same kind. Strings are joined, ByteString values are concatenated, and any other type
     * throws. Either side being NULL yields NULL.
     */
    override fun visitConcatenationExpression(node: ConcatenationExpression, param: Unit): Any? {
        val firstValue = computeInt(node.first)
        val secondValue = computeInt(node.second)
        if (firstValue == null || secondValue == null) {
            return null
        }
        return when (getTypeMirror(typeMap, firstValue)) {
            is PrimitiveTypeMirror.String ->
                firstValue as String + secondValue as String
            is PrimitiveTypeMirror.Binary ->
                (firstValue as ByteString).concat(secondValue as ByteString)
            else -> throw UnsupportedOperationException()
        }
    }

    override fun visitRefsExpression(node: RefsExpression, param: Unit): Any? {
        // Resolves the named table, which must be a reference view, and takes the type mirror of
        // its reference type.
        val referenceType = (viewProvider.getNamedView(langAlias, namespaceContext, ownerName, node.tableName, node.position) as IReferenceView)
            .referenceType.let { typeMirrorRegistry.getTypeMirror(it) }
        val checkTypeItem = typeCalculator.getExpressionType(typeSystemContext, node.check)

        // Может ли значение в поле отбора принадлежать типу сущности? Дальше нам надо это проверить.
        if (checkTypeItem.types.singleOrNull() == referenceType) {
            // When the static type of the checked expression is exactly the reference type, the
            // answer is known without evaluating anything.
            return true
        }
        // A non-nullable type set that cannot hold the reference type can never match.
        if (!checkTypeItem.isNullable && !checkTypeItem.contains(referenceType)) {
            return false
        }

        // Непонятно. Считаем.
        val refOrStructure = computeInt(node.check) ?: return null
        // Only a structural value whose type equals the reference type matches. A NULL value
        // yields NULL.
        return refOrStructure is StructuralValue && refOrStructure.type == referenceType
    }

    /**
     * Field values are evaluated in declaration order and stored positionally for the node's
     * structure type.
     */
    override fun visitStructureExpression(node: StructureExpression, param: Unit): Any? {
        val componentValues = node.fieldValues.map { computeInt(it) }
        return StructuralValue(
            typeMap,
            node.structureType,
            componentValues
        )
    }

    override fun visitStructureFieldExpression(node: StructureFieldExpression, param: Unit): Any? {
        // Field access on NULL gives NULL, and the field index is resolved by name through the
        // base value's own type.
        val baseValue = computeInt(node.baseExpression) as StructuralValue? ?: return null
        return baseValue.data[baseValue.type.getFieldIndex(node.field.name)]
    }

    /**
     * The tuple's type comes from the type calculator and must be exactly one structural type
     * mirror, otherwise single() or the cast throws.
     */
    override fun visitTupleExpression(node: TupleExpression, param: Unit): Any? {
        val componentValues = node.components.map { computeInt(it) }
        return StructuralValue(
            typeMap,
            typeCalculator.getExpressionType(typeSystemContext, node).types.single() as StructuralTypeMirror,
            componentValues
        )
    }

    /**
     * Uses Kotlin equality, so NULL equals NULL and the result is never NULL. With the not flag
     * this is IS NOT DISTINCT FROM and returns the equality itself.
     */
    override fun visitIsDistinctFromExpression(node: IsDistinctFromExpression, param: Unit): Any? {
        val first = computeInt(node.first)
        val second = computeInt(node.second)
        val equals = first == second
        return if (node.not) equals else !equals
    }

    override fun visitBitwiseAndExpression(node: BitwiseAndExpression, param: Unit): Any? {
        val first = computeInt(node.first) ?: return null
        val second = computeInt(node.second) ?: return null
        // Both operands are narrowed to Int with toInt before the AND, so only their Int values
        // take part.
        return (first as Number).toInt() and (second as Number).toInt()
    }

    /**
     * The operand's runtime type mirror must equal the node's type set exactly, and a mismatch
     * throws IllegalArgumentException. Otherwise the value passes through unchanged.
     */
    override fun visitRestrictedTypesExpression(node: RestrictedTypesExpression, param: Unit): Any? {
        val operand = computeInt(node.operand)
        val actualType = getTypeMirror(typeMap, operand)
        if (actualType != node.types) {
            throw IllegalArgumentException("Expected ${node.types} but found $actualType")
        }
        return operand
    }

    /**
     * The value passes through unchanged unless its runtime type mirror is one of the excluded
     * types, in which case it throws.
     */
    override fun visitRemoveTypesExpression(node: RemoveTypesExpression, param: Unit): Any? {
        val operand = computeInt(node.operand)
        val actualType = getTypeMirror(typeMap, operand)
        if (actualType in node.excludedTypes) {
            throw IllegalArgumentException("Expected $actualType to be not in ${node.excludedTypes}")
        }
        return operand
    }

    override fun visitDbArbitraryDmfFunctionExpression(
        node: DbArbitraryDmfFunctionExpression,
        param: Unit
    ): Any? {
        // All arguments are evaluated in order and handed over as one list to the node's function.
        return node.function.invoke(node.arguments.map(::computeInt))
    }

    override fun visitComposeExpression(node: ComposeExpression, param: Unit): Any? {
        // The single operand is evaluated, and the result is whatever the node's function returns
        // for it, NULL included.
        return node.function.invoke(computeInt(node.operand))
    }

    /**
     * Visits every property of the node description. A Node property is checked if it holds an
     * expression. A Nodes property is checked item by item, or as CASE alternatives. Data
     * properties are skipped. The scan stops at the first CanNotBeComputed because nothing can
     * override it. NeedParameters does not stop the scan, because a later child may still turn out
     * CanNotBeComputed, which takes precedence.
     */
    private fun getDependenciesVerdict(expression: IExpression, useParameterValues: Boolean): ComputationVerdict {
        val outcomeDeterminer = NegativeOutcomeDeterminer()
        for (property in expression.description.properties) {
            when (property.kind) {
                PropertyKind.Node -> {
                    val nodeValue = expression.getValueNode(property)
                    if (nodeValue is IExpression) {
                        val verdict = getComputationVerdict(nodeValue, useParameterValues)
                        outcomeDeterminer.accountResult(verdict)
                        if (outcomeDeterminer.outcome == ComputationVerdict.CanNotBeComputed) {
                            return ComputationVerdict.CanNotBeComputed
                        }
                        // While the merged outcome is still empty, the child must have been fully
                        // computable. This check guards the determiner's bookkeeping.
                        if (outcomeDeterminer.outcome == null) {
                            check(verdict == ComputationVerdict.CanBeComputed)
                        }
                    }
                }
                PropertyKind.Nodes -> {
                    val nodesValue = expression.getValueNodes(property)
                    if (nodesValue.isEmpty()) {
                        continue
                    }
                    // If any item is an expression, every non-null item must be one. Null entries
                    // are skipped as absent children.
                    if (nodesValue.any { it is IExpression }) {
                        for (itemExpression in nodesValue) {
                            itemExpression ?: continue
                            check(itemExpression is IExpression)
                            val verdict = getComputationVerdict(itemExpression, useParameterValues)
                            outcomeDeterminer.accountResult(verdict)
                            if (outcomeDeterminer.outcome == ComputationVerdict.CanNotBeComputed) {
                                return ComputationVerdict.CanNotBeComputed
                            }
                            if (outcomeDeterminer.outcome == null) {
                                check(verdict == ComputationVerdict.CanBeComputed)
                            }
                        }
                    } else {
                        // Lists without expression items are inspected by their first element.
                        // Only CASE alternatives hold subexpressions, as predicate/value pairs,
                        // and other lists are ignored.
                        @Suppress("UNCHECKED_CAST")
                        when (nodesValue.first()) {
                            is CaseExpression.Alternative -> {
                                nodesValue as List<CaseExpression.Alternative>
                                for ((predicateValue, valueValue) in nodesValue) {
                                    // The predicate and the value of each alternative are checked
                                    // separately, so a non-computable value rejects the CASE even
                                    // when its predicate would never match.
                                    val predicateResult = getComputationVerdict(predicateValue, useParameterValues)
                                    outcomeDeterminer.accountResult(predicateResult)
                                    if (outcomeDeterminer.outcome == ComputationVerdict.CanNotBeComputed) {
                                        return ComputationVerdict.CanNotBeComputed
                                    }
                                    val valueResult = getComputationVerdict(valueValue, useParameterValues)
                                    outcomeDeterminer.accountResult(valueResult)
                                    if (outcomeDeterminer.outcome == ComputationVerdict.CanNotBeComputed) {
                                        return ComputationVerdict.CanNotBeComputed
                                    }
                                    if (outcomeDeterminer.outcome == null) {
                                        check(predicateResult == ComputationVerdict.CanBeComputed)
                                        check(valueResult == ComputationVerdict.CanBeComputed)
                                    }
                                }
                            }
                            else -> {
                                // nothing
                            }
                        }
                    }
                }
                PropertyKind.Data, is PropertyKind.SecondaryData -> {
                    // data properties hold no subexpressions
                }
            }
        }
        // An empty outcome means no child objected, including for nodes without subexpressions.
        return outcomeDeterminer.outcome ?: ComputationVerdict.CanBeComputed
    }

    /**
     * The internal verdict of a pre-evaluation check. Only the two negative constants map to a
     * ComputationResult, and CanBeComputed throws if asked.
     */
    private enum class ComputationVerdict {
        CanNotBeComputed {
            override fun getNegativeComputationResult(): ComputationResult.CanNotBeComputed {
                return ComputationResult.CanNotBeComputed
            }
        },
        NeedParameters {
            override fun getNegativeComputationResult(): ComputationResult.NeedParameters {
                return ComputationResult.NeedParameters
            }
        },
        CanBeComputed {
            override fun getNegativeComputationResult(): Nothing = throw UnsupportedOperationException()
        };

        abstract fun getNegativeComputationResult(): ComputationResult
    }

    /**
     * Merges child verdicts with the precedence CanNotBeComputed over NeedParameters over
     * CanBeComputed. A null outcome means every verdict so far was CanBeComputed. For example,
     * [NeedParameters, CanBeComputed, CanNotBeComputed] gives CanNotBeComputed, and
     * [CanBeComputed, NeedParameters] gives NeedParameters.
     */
    private class NegativeOutcomeDeterminer {

        var outcome: ComputationVerdict? = null
            private set

        fun accountResult(verdict: ComputationVerdict) {
            when (verdict) {
                ComputationVerdict.NeedParameters -> {
                    // NeedParameters is recorded only while nothing is set, so it never downgrades
                    // an earlier CanNotBeComputed.
                    if (outcome == null) {
                        outcome = ComputationVerdict.NeedParameters
                    }
                }
                ComputationVerdict.CanNotBeComputed -> {
                    // CanNotBeComputed overwrites anything and is final, which lets callers stop
                    // scanning once they see it.
                    outcome = ComputationVerdict.CanNotBeComputed
                }
                else -> {
                    // nothing
                }
            }
        }
    }
}
