package com.e1c.g5.treesql.internal.lang.transformation.initialtransforms

import com.e1c.g5.datalayer.mapping.IDbTypeRegistry
import com.e1c.g5.datalayer.misc.OwnerContext
import com.e1c.g5.datalayer.misc.TextPosition
import com.e1c.g5.datalayer.misc.TreeSqlValidationException
import com.e1c.g5.datalayer.typemirrors.BaseValueConverter
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMirror
import com.e1c.g5.datalayer.typemirrors.RestrictedBinaryLength
import com.e1c.g5.datalayer.typemirrors.RestrictedDecimalLength
import com.e1c.g5.datalayer.typemirrors.RestrictedDecimalMaxValue
import com.e1c.g5.datalayer.typemirrors.RestrictedDecimalMinValue
import com.e1c.g5.datalayer.typemirrors.RestrictedStringLength
import com.e1c.g5.datalayer.typemirrors.StructuralTypeFieldRestriction
import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.datalayer.views.IViewProvider
import com.e1c.g5.datalayer.views.IVirtualView
import com.e1c.g5.treesql.ComputationResult
import com.e1c.g5.treesql.DerivativeParameterContainer
import com.e1c.g5.treesql.ExpressionDerivativeParameter
import com.e1c.g5.treesql.IConstComputer
import com.e1c.g5.treesql.IParameterCachingBoundContainer
import com.e1c.g5.treesql.ValuePairTransformingDerivativeParameter
import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.nodeSequence
import com.e1c.g5.treesql.ast.sealDeep
import com.e1c.g5.treesql.ast.withPosition
import com.e1c.g5.treesql.ast.expressions.ArithmeticExpression
import com.e1c.g5.treesql.ast.expressions.CaseExpression
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.StructureExpression
import com.e1c.g5.treesql.ast.expressions.check.BetweenExpression
import com.e1c.g5.treesql.ast.expressions.check.LikeExpression
import com.e1c.g5.treesql.ast.expressions.check.LikePatternSource
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.ast.expressions.value.FieldExpression
import com.e1c.g5.treesql.ast.expressions.value.ParameterExpression
import com.e1c.g5.treesql.ast.misc.deepCopy
import com.e1c.g5.treesql.ast.statements.IInsertStatement
import com.e1c.g5.treesql.ast.statements.IStatement
import com.e1c.g5.treesql.ast.statements.JoinFromListItem
import com.e1c.g5.treesql.ast.statements.JoinType
import com.e1c.g5.treesql.ast.statements.NamedFromListItem
import com.e1c.g5.treesql.ast.statements.UpdateStatement
import com.e1c.g5.treesql.ast.statements.supplementary.VirtualTableParameter
import com.e1c.g5.treesql.astprocessing.IQueryNodeIterator
import com.e1c.g5.treesql.astprocessing.nodeIterator
import com.e1c.g5.treesql.domain.QueryTerms
import com.e1c.g5.treesql.internal.lang.computation.isConst
import com.e1c.g5.treesql.internal.lang.functions.IFunctionRegistry
import com.e1c.g5.treesql.internal.lang.messages
import com.e1c.g5.treesql.internal.lang.schema.IFieldExpressionProvider
import com.e1c.g5.treesql.internal.lang.transformation.ExpressionFieldResolver
import com.e1c.g5.treesql.internal.lang.transformation.ExpressionSubstitutor
import com.e1c.g5.treesql.internal.lang.transformation.compound.ITypeSystemContext
import com.e1c.g5.treesql.internal.lang.transformation.context.TableAliasGenerator
import com.e1c.g5.treesql.internal.lang.transformation.context.linking.FieldLinker
import com.e1c.g5.treesql.internal.lang.transformation.context.linking.TableLinker
import com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation.ITypeCalculator
import com.e1c.g5.treesql.internal.lang.transformation.initialtransforms.structure.StructureFieldTransform
import com.e1c.g5.treesql.internal.lang.validation.IQueryNodeValidator
import com.e1c.g5.treesql.internal.lang.validation.LikePatternParser
import com.e1c.g5.treesql.internal.lang.validation.LikePatternTransformer
import com.e1c.g5rt.types.IG5Type
import com.e1c.g5rt.types.utils.INamespaceContext
import com.e1c.g5rt.utils.common.LangAlias

/**
 * A parameter without its own position takes its parent's position, which may also be null.
 */
private fun getVirtualViewParameterPosition(node: VirtualTableParameter): TextPosition? = node.position ?: node.parent.position

fun createDerivativeParameter(typeCalculator: ITypeCalculator,
                                                  derivativeParameterContainer: DerivativeParameterContainer,
                                                  typeSystemContext: ITypeSystemContext,
                                                  parameterTypeDeduceMode: Boolean,
                                                  node: IExpression): IExpression {
    // This must not run while parameter types are being deduced.
    check(!parameterTypeDeduceMode)
    // An existing parameter is returned as it is, so it is not wrapped a second time.
    if (node is ParameterExpression) return node
    // The type is computed on the original node before cloning, and it is set on the replacement
    // node.
    val parameterType: TypeMirrorDomain = typeCalculator.getExpressionType(typeSystemContext, node)
    // The deep copy is sealed so that later changes to the tree do not affect the stored
    // expression.
    val expressionClone = (node.deepCopyRaw(true) as IExpression).sealDeep()
    val parameter = ExpressionDerivativeParameter(expressionClone)
    // The container assigns the name, and the new ParameterExpression refers to the parameter by
    // that name.
    val parameterName = derivativeParameterContainer.registerParameter(parameter)
    val resultNode = ParameterExpression(parameterName, true).withPosition(node.position)
    resultNode.typeDomain = parameterType
    return resultNode
}

/**
 * Runs the initial passes over a statement, before it is validated:
 * 1. alignment ([StatementAligner]): names become fields, column aliases and column numbers, `*` is
 *    expanded, aliases are generated, SQL-89 and right joins are normalised, host values and
 *    parameters are converted, and virtual view parameter lists are padded;
 * 2. every outermost expression is typed, from the top down: this generates the smart casts of
 *    CASE and AND before their operands are typed and links fields; attributes are typed but stay
 *    in the tree, they are resolved into implicit joins by a step of their own
 *    ([com.e1c.g5.treesql.internal.lang.transformation.AttributeResolver.resolve]) once the
 *    statement is in its final query;
 * 3. one walk, children before parents, expands expression fields, substitutes arithmetic on
 *    dates, durations and strings and BETWEEN, adds the restriction checks of structure fields,
 *    works out LIKE patterns and turns virtual view parameters into constants or derivative
 *    parameters;
 * 4. for INSERT and UPDATE, the statement is validated and the [DmlStatementPostTransformer]
 *    completes the written values.
 */
class InitialTransformer internal constructor(
    private val langAlias: LangAlias,
    private val namespaceContext: INamespaceContext,
    private val ownerContext: OwnerContext?,
    private val viewProvider: IViewProvider,
    private val functionRegistry: IFunctionRegistry,
    private val typeSystemContext: ITypeSystemContext,
    private val baseValueConverter: BaseValueConverter<IG5Type>,
    private val fieldExpressionProvider: IFieldExpressionProvider,
    private val tableAliasGenerator: TableAliasGenerator,
    private val typeCalculator: ITypeCalculator,
    private val tableLinker: TableLinker,
    private val fieldLinker: FieldLinker,
    private val constComputer: IConstComputer,
    private val derivativeParameterContainer: DerivativeParameterContainer,
    private val parameterBoundContainer: IParameterCachingBoundContainer,
    private val dbTypeRegistry: IDbTypeRegistry,
    private val statementAligner: StatementAligner,
    private val nodeValidator: IQueryNodeValidator,
    private val parameterTypeDeduceMode: Boolean,
    private val isV8: Boolean
) {
    private val expressionSubstitutor = ExpressionSubstitutor(typeSystemContext, typeCalculator)

    /**
     * Transforms [statement] in place. Afterwards every name is resolved, every field expression is
     * linked and the types of all expressions can be computed.
     */
    fun transform(statement: IStatement) {
        statementAligner.align(statement)

        typeOutermostExpressions(statement)

        val iterator = statement.nodeIterator(reverse = true)
        while (iterator.hasNext()) {
            transformNode(iterator.next(), iterator)
        }
        // Nodes put in by the walk above may not be typed yet.
        typeOutermostExpressions(statement)

        if (statement is IInsertStatement || statement is UpdateStatement) {
            // The target fields and the values must match before values are added and wrapped.
            nodeValidator.validate(typeSystemContext, statement)
            createDmlStatementPostTransformer().postTransform(statement)
        }
    }

    /**
     * Types the expressions that are not part of another expression; typing one of them types
     * everything under it. The list is taken first, as typing may add joins to the tree.
     */
    private fun typeOutermostExpressions(statement: IStatement) {
        statement.nodeSequence()
            .filter { it is IExpression && !isInsideExpression(it) }
            .toList()
            .forEach { typeCalculator.getExpressionType(typeSystemContext, it as IExpression) }
    }

    /** The alternatives of CASE belong to their CASE expression. */
    private fun isInsideExpression(node: IQueryNode): Boolean {
        val parent = node.parent
        return parent is IExpression || parent is CaseExpression.Alternative
    }

    /**
     * Transforms one node whose children are already transformed. A new node is typed at once;
     * it has the type of the node it replaces, so the types kept by its parents stay valid.
     */
    private fun transformNode(node: IQueryNode, iterator: IQueryNodeIterator) {
        val replacement: IQueryNode = when (node) {
            is FieldExpression -> expandExpressionField(node)
            is ArithmeticExpression, is BetweenExpression -> expressionSubstitutor.processExpression(node)
            is StructureExpression -> {
                addStructureRestrictions(node)
                node
            }
            is LikeExpression -> {
                setLikePatternFragments(node)
                node
            }
            is VirtualTableParameter -> {
                transformVirtualTableParameter(node)
                node
            }
            else -> node
        }
        if (replacement !== node) {
            iterator.replace(replacement)
            typeCalculator.getExpressionType(typeSystemContext, replacement as IExpression)
        }
    }

    /**
     * A field computed by an expression is replaced by that expression, written over the alias of
     * the field's table.
     */
    private fun expandExpressionField(node: FieldExpression): IQueryNode =
        ExpressionFieldResolver.resolve(
            viewProvider, fieldExpressionProvider, parameterBoundContainer, fieldLinker, tableAliasGenerator, langAlias,
            typeSystemContext, node
        ) ?: node

    /**
     * The values of a structure constructor are checked against the restrictions of their fields.
     * Synthetic or resolved constructors, such as enumeration items, are already correct.
     */
    private fun addStructureRestrictions(node: StructureExpression) {
        if (node.synthetic || node.resolved) return
        val fields = node.structureType.fields
        if (node.fieldValues.size != fields.size) {
            throw TreeSqlValidationException(node.position, messages.invalid_constructor_arguments_count(fields.size))
        }
        for ((index, field) in fields.withIndex()) {
            var value = node.fieldValues[index]
            for (restriction in field.restrictions) {
                val valueType = typeCalculator.getExpressionType(typeSystemContext, value)
                if (!isRestrictionApplicable(restriction, valueType)) continue
                value = StructureFieldTransform.getTransform(langAlias, field, restriction).transform(valueType, value)
                    .withPosition(value.position)
            }
            if (value !== node.fieldValues[index]) {
                node.fieldValues[index] = value
            }
        }
        node.resolved = true
    }

    /**
     * Length and number restrictions only concern values that may be strings, binaries or numbers.
     */
    private fun isRestrictionApplicable(restriction: StructuralTypeFieldRestriction, valueType: TypeMirrorDomain): Boolean =
        when (restriction) {
            is RestrictedStringLength -> valueType.stringDescriptor() != null
            is RestrictedBinaryLength -> valueType.binaryDescriptor() != null
            is RestrictedDecimalLength, is RestrictedDecimalMinValue, is RestrictedDecimalMaxValue ->
                valueType.decimalDescriptor() != null
            else -> true
        }

    /**
     * The pattern of LIKE must be known before the query runs: a constant pattern is parsed now, a
     * pattern over parameters is parsed when they are bound, through a derivative parameter.
     */
    private fun setLikePatternFragments(node: LikeExpression) {
        if (node.patternFragments != null) return
        val escape = node.escape ?: ConstantExpression.Description.stringConst("")
        val patternResult = constComputer.compute(node.pattern, false)
        val escapeResult = constComputer.compute(escape, false)
        if (patternResult is ComputationResult.CanNotBeComputed || escapeResult is ComputationResult.CanNotBeComputed) {
            throw TreeSqlValidationException(
                node.pattern.position ?: node.position,
                messages.const_expression_expected(QueryTerms.LIKE.inLang(langAlias))
            )
        }
        if (patternResult is ComputationResult.Computed && escapeResult is ComputationResult.Computed) {
            val pattern = patternResult.result as? String ?: return
            val escapeValue = escapeResult.result as? String ?: return
            node.patternFragments = LikePatternSource.Inline(LikePatternParser.parse(langAlias, node.position, pattern, escapeValue))
            return
        }
        // Parameter types are not known in deduce mode, so nothing can be derived from them.
        if (parameterTypeDeduceMode) return
        val parameter = ValuePairTransformingDerivativeParameter(
            node.pattern.deepCopy(true).sealDeep(),
            escape.deepCopy(true).sealDeep(),
            LikePatternTransformer(langAlias, node.position)
        )
        node.patternFragments = LikePatternSource.DerivativeParameter(derivativeParameterContainer.registerParameter(parameter))
    }

    /**
     * A virtual view parameter given by a constant expression becomes a constant, one over query
     * parameters becomes a derivative parameter. A value depending on fields of other tables may not
     * be used in a full join and may not be of a compound type.
     */
    private fun transformVirtualTableParameter(node: VirtualTableParameter) {
        val value = node.value ?: return
        val table = node.parent as? NamedFromListItem ?: return
        val view = tableLinker.getView(typeSystemContext, table) as? IVirtualView ?: return
        val index = table.parameters.indexOfFirst { it === node }
        val declaration = node.declaration ?: view.parameters.getOrNull(index)?.also { node.declaration = it } ?: return

        if (!value.isConst()) {
            if (isInFullJoin(table)) {
                throw TreeSqlValidationException(
                    getVirtualViewParameterPosition(node),
                    messages.only_const_parameters_allowed_with_full_join(declaration.name.namePlain)
                )
            }
            val type = typeCalculator.getExpressionType(typeSystemContext, value)
            if (type.types.filterNot { it is PrimitiveTypeMirror.Null }.count() > 1) {
                throw TreeSqlValidationException(getVirtualViewParameterPosition(node), messages.compound_type_not_allowed_in_volatile_parameter())
            }
            return
        }

        when (val computationResult = constComputer.compute(value, false)) {
            is ComputationResult.Computed -> if (value !is ConstantExpression) {
                val type = typeCalculator.getExpressionType(typeSystemContext, value)
                node.value = ConstantExpression.Description.arbitrary(computationResult.result)
                    .withPosition(getVirtualViewParameterPosition(node))
                    .also { it.typeDomain = type }
            }
            is ComputationResult.NeedParameters -> if (!parameterTypeDeduceMode && value !is ParameterExpression) {
                node.value = createDerivativeParameter(
                    typeCalculator, derivativeParameterContainer, typeSystemContext, parameterTypeDeduceMode, value
                )
            }
            is ComputationResult.CanNotBeComputed -> Unit
        }
    }

    private fun isInFullJoin(table: NamedFromListItem): Boolean {
        var current: IQueryNode = table
        while (current.parent is JoinFromListItem) {
            val join = current.parent as JoinFromListItem
            if (join.type == JoinType.FULL) return true
            current = join
        }
        return false
    }

    /**
     * Tables with limited string and binary fields get their sizes checked by the statement in the
     * V8 mode; otherwise only the common completion of the written values is done.
     */
    private fun createDmlStatementPostTransformer(): DmlStatementPostTransformer =
        if (isV8) {
            SizeFieldCheckDmlStatementPostTransformer(
                langAlias, namespaceContext, ownerContext, viewProvider, typeSystemContext, fieldExpressionProvider,
                tableLinker, typeCalculator, typeSystemContext.typeMirrorRegistry, parameterBoundContainer,
                dbTypeRegistry, constComputer, derivativeParameterContainer, parameterTypeDeduceMode
            )
        } else {
            DmlStatementPostTransformer(
                langAlias, namespaceContext, ownerContext, viewProvider, typeSystemContext, fieldExpressionProvider,
                tableLinker, typeCalculator, typeSystemContext.typeMirrorRegistry, parameterBoundContainer,
                dbTypeRegistry, constComputer, derivativeParameterContainer, parameterTypeDeduceMode
            )
        }
}
