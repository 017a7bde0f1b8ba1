/*
 * Each expression is typed by a shallow visitor that picks one method by the node's kind; that
 * method types the operands it needs through getExpressionType and then builds the node's own type
 * from theirs. Wrong column counts, unsupported operand types, missing qualifiers and similar
 * errors are thrown as TreeSqlValidationException at the node's position. Expressions on an
 * external connection are typed by pushing connection ids onto the type system context and popping
 * them again afterwards. Types are then carried between the main and the external registries.
 * Function calls and transforming derivative parameters use the const computer, so init must run
 * before either is typed.
 */
package com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation

import com.e1c.g5.datalayer.mapping.typemapping.ITypesMapping
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.misc.TreeSqlValidationException
import com.e1c.g5.datalayer.typemirrors.BinaryTypeDescriptor
import com.e1c.g5.datalayer.typemirrors.DecimalTypeDescriptor
import com.e1c.g5.datalayer.typemirrors.Length
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMap
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMirror
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeNature
import com.e1c.g5.datalayer.typemirrors.StringTypeDescriptor
import com.e1c.g5.datalayer.typemirrors.StructuralTypeMirror
import com.e1c.g5.datalayer.typemirrors.TypeDescriptor
import com.e1c.g5.datalayer.typemirrors.TypeMirror
import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.datalayer.typemirrors.UnknownTypeMirror
import com.e1c.g5.datalayer.typemirrors.g5.TypeDomainUtils
import com.e1c.g5.datalayer.typemirrors.spi.IExternalTypeMirrorRegistry
import com.e1c.g5.datalayer.typemirrors.spi.ITypeMirrorRegistry
import com.e1c.g5.treesql.ComputationResult
import com.e1c.g5.treesql.DerivativeParameter
import com.e1c.g5.treesql.ExpressionDerivativeParameter
import com.e1c.g5.treesql.ExternalSubExpressionsContainer
import com.e1c.g5.treesql.IConstComputer
import com.e1c.g5.treesql.IValueValidatorBindingContainer
import com.e1c.g5.treesql.SingleValueTransformingDerivativeParameter
import com.e1c.g5.treesql.ValuePairTransformingDerivativeParameter
import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.expressions.ArithmeticExpression
import com.e1c.g5.treesql.ast.expressions.ArithmeticOperation
import com.e1c.g5.treesql.ast.expressions.AttributeExpression
import com.e1c.g5.treesql.ast.expressions.CaseExpression
import com.e1c.g5.treesql.ast.expressions.CastExpression
import com.e1c.g5.treesql.ast.expressions.CompareExpression
import com.e1c.g5.treesql.ast.expressions.ConcatenationExpression
import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.IsDistinctFromExpression
import com.e1c.g5.treesql.ast.expressions.RemoveTypesExpression
import com.e1c.g5.treesql.ast.expressions.RestrictedTypesExpression
import com.e1c.g5.treesql.ast.expressions.StructureExpression
import com.e1c.g5.treesql.ast.expressions.StructureFieldExpression
import com.e1c.g5.treesql.ast.expressions.TupleExpression
import com.e1c.g5.treesql.ast.expressions.UnarySignExpression
import com.e1c.g5.treesql.ast.expressions.aggregate.CountAllExpression
import com.e1c.g5.treesql.ast.expressions.aggregate.UnaryAggregateExpression
import com.e1c.g5.treesql.ast.expressions.aggregate.UnaryAggregateFunction
import com.e1c.g5.treesql.ast.expressions.check.BetweenExpression
import com.e1c.g5.treesql.ast.expressions.check.ExistsExpression
import com.e1c.g5.treesql.ast.expressions.check.InListExpression
import com.e1c.g5.treesql.ast.expressions.check.InSelectExpression
import com.e1c.g5.treesql.ast.expressions.check.IsNullExpression
import com.e1c.g5.treesql.ast.expressions.check.LikeExpression
import com.e1c.g5.treesql.ast.expressions.check.MatchesExpression
import com.e1c.g5.treesql.ast.expressions.check.RefsExpression
import com.e1c.g5.treesql.ast.expressions.column.ColumnAliasExpression
import com.e1c.g5.treesql.ast.expressions.column.ColumnNumberExpression
import com.e1c.g5.treesql.ast.expressions.dbms.BitwiseAndExpression
import com.e1c.g5.treesql.ast.expressions.dbms.DbConvertExpression
import com.e1c.g5.treesql.ast.expressions.dbms.DbReplicateExpression
import com.e1c.g5.treesql.ast.expressions.dbms.mssql.DbNCharExpression
import com.e1c.g5.treesql.ast.expressions.dbms.pg.DbGetJsonbObjectElementExpression
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.ComposeExpression
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.DbArbitraryDmfFunctionExpression
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.DbAssertExpression
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.DbExtractExpression
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.DbGuardedValueExpression
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.ExternalExpression
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.ExternalSubExpressionValue
import com.e1c.g5.treesql.ast.expressions.logical.LogicalMultiExpression
import com.e1c.g5.treesql.ast.expressions.logical.LogicalNotExpression
import com.e1c.g5.treesql.ast.expressions.related.ExpressionWithDirection
import com.e1c.g5.treesql.ast.expressions.related.SelectExpressionFragment
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.ast.expressions.value.FieldExpression
import com.e1c.g5.treesql.ast.expressions.value.ParameterExpression
import com.e1c.g5.treesql.ast.statements.ExpressionSelectListItem
import com.e1c.g5.treesql.ast.statements.IFromListItem
import com.e1c.g5.treesql.ast.statements.ISelectListItem
import com.e1c.g5.treesql.ast.statements.SelectStatement
import com.e1c.g5.treesql.ast.statements.UnionPart
import com.e1c.g5.treesql.astprocessing.QueryNodeVisitorShallowBase
import com.e1c.g5.treesql.internal.lang.functions.IFunctionRegistry
import com.e1c.g5.treesql.internal.lang.functions.IFunctionTypeComputationDependencies
import com.e1c.g5.treesql.internal.lang.messages
import com.e1c.g5.treesql.internal.lang.schema.ISelectViewField
import com.e1c.g5.treesql.internal.lang.transformation.AttributeResolver
import com.e1c.g5.treesql.internal.lang.transformation.compound.ITypeSystemContext
import com.e1c.g5.treesql.internal.lang.transformation.context.OuterJoinedDeterminer
import com.e1c.g5.treesql.internal.lang.transformation.context.linking.FieldLinker
import com.e1c.g5.treesql.internal.lang.transformation.context.linking.TableLinker
import com.e1c.g5.treesql.internal.lang.transformation.initialtransforms.ISmartCastGenerator
import com.e1c.g5.treesql.internal.lang.validation.FunctionSignatureValidator
import com.e1c.g5.treesql.internal.lang.validation.IQueryNodeValidator
import com.e1c.g5.treesql.internal.lang.validation.typeMirrorsToMessage
import com.e1c.g5.treesql.lang.parameters.ParameterMetaContainer
import com.e1c.g5.treesql.lang.parameters.TreeSqlParameter
import com.e1c.g5.treesql.lang.transformation.context.resolveFunction
import com.e1c.g5.treesql.lang.transformation.context.toSpecificNode
import com.e1c.g5rt.types.IG5Type
import com.e1c.g5rt.types.utils.INamespaceContext
import com.e1c.g5rt.utils.common.LangAlias

/**
 * Type calculator of the domain (language) level: works out the [TypeMirrorDomain] of every kind of
 * expression and keeps it in [IExpression.typeDomain], so each node is typed once.
 *
 * Operands are typed before their node. Fields are linked through [fieldLinker], attributes are
 * typed through [attributeResolver] without being resolved, and function calls get their type from the function found
 * in [functionRegistry] once their arguments fit its signatures. CASE and AND/OR get their smart casts from [smartCastGenerator] before they
 * are typed. Kinds this calculator does not know are passed to [fallbackTypeCalculator] when there
 * is one.
 *
 * The constructor only keeps its arguments; [init] gives the const computer, which is made later.
 */
internal class DomainExpressionTypeCalculator(
    private val langAlias: LangAlias,
    private val namespaceContext: INamespaceContext,
    private val functionRegistry: IFunctionRegistry,
    private val typesMapping: ITypesMapping?,
    private val externalSubExpressionsContainer: ExternalSubExpressionsContainer,
    private val parameterValues: ParameterMetaContainer?,
    private val derivativeParameters: Map<ShortName, DerivativeParameter>,
    private val attributeResolver: AttributeResolver,
    private val nodeValidator: IQueryNodeValidator,
    private val tableLinker: TableLinker,
    private val fieldLinker: FieldLinker,
    private val smartCastGenerator: ISmartCastGenerator,
    private val fallbackTypeCalculator: ITypeCalculator? = null,
    private val valueValidatorBindingContainer: IValueValidatorBindingContainer,
    private val parameterTypeDeduceMode: Boolean,
) : ITypeCalculator {
    /**
     * Set by init and read only when a function call is validated and when a transforming
     * derivative parameter is computed; typing either before init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var constComputer: IConstComputer

    /**
     * Used by visitFieldExpression to tell whether a field's table lies on the outer side of a
     * join, in which case the field's type is made nullable.
     */
    private val outerJoinedDeterminer = OuterJoinedDeterminer()

    /**
     * A single visitor serves every call. Its currentNode changes during nested typings and is put
     * back after each one.
     */
    private val visitor = TypeVisitor()

    /**
     * Can be called again, and the later const computer replaces the earlier one.
     */
    fun init(constComputer: IConstComputer) {
        this.constComputer = constComputer
    }

    /**
     * A type already kept in the node wins; otherwise the type is worked out and kept.
     */
    override fun getExpressionType(typeSystemContext: ITypeSystemContext, expression: IExpression): TypeMirrorDomain {
        // The kept type is returned whatever context is passed now; the database calculator
        // instead compares type maps. To type a node again, its typeDomain has to be cleared
        // first.
        expression.typeDomain?.let { return it }
        // When the visit throws, nothing is stored, so a later call tries again from scratch.
        val type = visitor.visit(expression, typeSystemContext)
        // Stored after the visit, so a node reached again while it is still being typed is visited
        // again instead of being read from its typeDomain.
        expression.typeDomain = type
        return type
    }

    /**
     * Goes through getExpressionType, so operand types are read from, and kept in, the operand
     * nodes.
     */
    private fun IExpression.type(typeSystemContext: ITypeSystemContext): TypeMirrorDomain =
        getExpressionType(typeSystemContext, this)

    /**
     * A new dependencies object is made for each call, bound to the given context.
     */
    private fun dependencies(typeSystemContext: ITypeSystemContext): IFunctionTypeComputationDependencies =
        FunctionTypeComputationDependencies(typeSystemContext)

    /**
     * Hands functions this calculator as their type calculator, so a function that types its
     * arguments uses the same rules and the same kept types.
     */
    private inner class FunctionTypeComputationDependencies(
        override val typeSystemContext: ITypeSystemContext
    ) : IFunctionTypeComputationDependencies {
        override val langAlias: LangAlias
            get() = this@DomainExpressionTypeCalculator.langAlias
        override val typeCalculator: ITypeCalculator
            get() = this@DomainExpressionTypeCalculator
        override val valueValidatorBindingContainer: IValueValidatorBindingContainer
            get() = this@DomainExpressionTypeCalculator.valueValidatorBindingContainer
    }

    /**
     * Shallow: a visit method sees only its own node and types each operand itself through type(),
     * in the order it needs.
     */
    private inner class TypeVisitor : QueryNodeVisitorShallowBase<TypeMirrorDomain, ITypeSystemContext>() {
        /**
         * The node whose visit is under way; defaultResult reads it because the base class passes
         * it only the context.
         */
        private lateinit var currentNode: IQueryNode

        override fun visit(node: IQueryNode, param: ITypeSystemContext): TypeMirrorDomain {
            // On the very first visit nothing is set yet, so previous is null and nothing is put
            // back; currentNode then keeps the last node until the next visit overwrites it.
            val previous = if (::currentNode.isInitialized) currentNode else null
            currentNode = node
            try {
                // A visit method may type operands, which visit other nodes and change currentNode
                // on the way.
                return super.visit(node, param)
            } finally {
                // Puts the caller's node back after a nested visit returns, so currentNode again
                // names the node of the enclosing visit.
                if (previous != null) currentNode = previous
            }
        }

        /**
         * Kinds with no rule here (e.g. names that were never resolved) go to the fallback
         * calculator, or fail.
         */
        override fun defaultResult(param: ITypeSystemContext): TypeMirrorDomain {
            // Reached only for a node kind with no visit method here.
            val node = currentNode
            if (node is IExpression) {
                // The fallback's result is returned as is and is then kept in the node by
                // getExpressionType.
                fallbackTypeCalculator?.let { return it.getExpressionType(param, node) }
            }
            // A non-expression node, or any kind when there is no fallback, ends here.
            throw IllegalStateException("Type can not be calculated for $node (${node.javaClass})")
        }

        // region values

        override fun visitConstantExpression(node: ConstantExpression, param: ITypeSystemContext): TypeMirrorDomain =
            ValueTypeDomainDeterminer.inferTypeDomain(param.typeMap, node.value)

        /**
         * The derivative flag chooses between the derivative parameter map and the supplied
         * parameter values.
         */
        override fun visitParameterExpression(node: ParameterExpression, param: ITypeSystemContext): TypeMirrorDomain =
            if (node.derivative) getDerivativeParameterType(param, node.name) else getParameterType(param, node)

        /**
         * The field's declared type, made nullable when its table is on the outer side of a join.
         */
        override fun visitFieldExpression(node: FieldExpression, param: ITypeSystemContext): TypeMirrorDomain {
            // The link is kept in the node by fieldLinker, which throws when the name is missing,
            // ambiguous or in a namespace that is not imported.
            val linkedField = fieldLinker.getLinkedField(param, node)
            // A subquery column keeps the exact type of its select items; the host type domain of
            // the view field has no number qualifiers and no unknown type.
            val field = linkedField.field
            // A column of a subquery view is typed from select item selectItemIndex of that
            // subquery; any other view field has its host type domain translated into the registry
            // of the context.
            val type = if (field is ISelectViewField)
                getSelectItemTypeDomain(param, this@DomainExpressionTypeCalculator, field.view.select, field.selectItemIndex)
            else
                TypeDomainUtils.translateTypeDomain(param.typeMirrorRegistry, field.typeDomain)
            // Example: in a LEFT JOIN t2 every t2 field becomes nullable. A table that is not an
            // IFromListItem keeps the declared type.
            val table = linkedField.table
            return if (table is IFromListItem && outerJoinedDeterminer.isOuterJoined(table)) type.makeNullable() else type
        }

        /**
         * The attribute is typed through the resolver only, without being resolved.
         */
        override fun visitAttributeExpression(node: AttributeExpression, param: ITypeSystemContext): TypeMirrorDomain =
            attributeResolver.getAttributeType(param, node)

        /**
         * Column numbers start at 1, so ORDER BY 0 or a negative number is refused before the
         * select list is looked up.
         */
        override fun visitColumnNumberExpression(node: ColumnNumberExpression, param: ITypeSystemContext): TypeMirrorDomain {
            if (node.number < 1) {
                throw TreeSqlValidationException(node.position, messages.invalid_column_number(node.number))
            }
            // Example: ORDER BY 3 on a list of two columns fails below, while ORDER BY 2 reads the
            // item at index 1.
            val (select, selectList) = getOrderedSelect(node)
            if (node.number > selectList.size) {
                throw TreeSqlValidationException(node.position, messages.query_column_with_number_not_found(node.number))
            }
            return getColumnType(param, select, selectList, node.number - 1)
        }

        /**
         * Only expression items carry an alias, so other item kinds never match; when two columns
         * share the alias, the first one is used.
         */
        override fun visitColumnAliasExpression(node: ColumnAliasExpression, param: ITypeSystemContext): TypeMirrorDomain {
            val (select, selectList) = getOrderedSelect(node)
            val index = selectList.indexOfFirst { (it as? ExpressionSelectListItem)?.alias == node.alias }
            if (index < 0) {
                throw TreeSqlValidationException(node.position, messages.query_column_with_alias_not_found(node.alias.namePlain))
            }
            return getColumnType(param, select, selectList, index)
        }

        /**
         * The values must match the structure's fields in number, e.g. a structure of three fields
         * with two values is refused.
         */
        override fun visitStructureExpression(node: StructureExpression, param: ITypeSystemContext): TypeMirrorDomain {
            val expectedCount = node.structureType.fields.size
            if (node.fieldValues.size != expectedCount) {
                throw TreeSqlValidationException(node.position, messages.invalid_constructor_arguments_count(expectedCount))
            }
            // The values are typed so that they are checked and kept, yet the result is the
            // structure type whatever they are.
            node.fieldValues.forEach { it.type(param) }
            return TypeMirrorDomain.create(param.typeMap, node.structureType)
        }

        /**
         * A field of a nullable structure is nullable too.
         */
        override fun visitStructureFieldExpression(node: StructureFieldExpression, param: ITypeSystemContext): TypeMirrorDomain {
            // The field's type comes from its declaration and not from the base value; only the
            // base's nullability is passed on.
            val baseType = node.baseExpression.type(param)
            val fieldType = node.field.typeDomain
            return if (baseType.isNullable) fieldType.makeNullable() else fieldType
        }

        /**
         * A tuple is an anonymous structure of its component types.
         */
        override fun visitTupleExpression(node: TupleExpression, param: ITypeSystemContext): TypeMirrorDomain {
            // The components are typed, but the tuple is made without a nullable flag, so a
            // nullable component does not make the tuple nullable here.
            val componentTypes = node.components.map { it.type(param) }
            return TypeMirrorDomain.create(
                param.typeMap,
                StructuralTypeMirror.Anonymous(param.typeMap.typeSystemId, componentTypes)
            )
        }

        /**
         * A scalar subquery gives its only column, or NULL when it finds no row.
         */
        override fun visitSelectExpressionFragment(node: SelectExpressionFragment, param: ITypeSystemContext): TypeMirrorDomain {
            // Every union part of the subquery must have exactly one column; the select list is
            // validated first.
            checkColumnsCount(param, node.select, 1)
            return getSelectItemTypeDomain(param, this@DomainExpressionTypeCalculator, node.select, 0).makeNullable()
        }

        // endregion

        // region operations

        /**
         * The arguments are checked against the signatures first, so the function works out its
         * type from arguments it accepts.
         */
        override fun visitFunctionExpression(node: FunctionExpression, param: ITypeSystemContext): TypeMirrorDomain {
            // The function is looked up for the call's name in the namespace context of this
            // calculator.
            val function = resolveFunction(functionRegistry, namespaceContext, langAlias, this@DomainExpressionTypeCalculator, param, node)
            // A call known by its name only is typed as the node of its function's kind, which replaces it.
            toSpecificNode(node, function).let { if (it !== node) return it.type(param) }
            // Checking the arguments comes first, then the parameter declarations, then the type,
            // so getType only ever sees arguments that passed validation.
            FunctionSignatureValidator(langAlias, this@DomainExpressionTypeCalculator, constComputer, param, function, node).validate()
            val dependencies = dependencies(param)
            function.checkParameterDeclarations(dependencies, node)
            return function.getType(dependencies, node)
        }

        /**
         * The first operand is typed before the second, and then both go to getArithmeticType.
         */
        override fun visitArithmeticExpression(node: ArithmeticExpression, param: ITypeSystemContext): TypeMirrorDomain =
            getArithmeticType(param, node, node.operation, node.first.type(param), node.second.type(param))

        override fun visitUnarySignExpression(node: UnarySignExpression, param: ITypeSystemContext): TypeMirrorDomain {
            // An operand that is only NULL, or of unknown type, is returned unchanged, so -NULL
            // stays NULL.
            val operandType = node.operand.type(param)
            val operand = getSingleType(node, param.typeMap, operandType) ?: return operandType
            // Only numbers and durations can be signed, so -'abc' is refused.
            if (operand !is PrimitiveTypeMirror.Decimal && operand !is PrimitiveTypeMirror.Duration) {
                throw TreeSqlValidationException(node.position, messages.operation_doesnt_support_type(operand.getName(langAlias)))
            }
            return operandType
        }

        /**
         * Both operands are typed first, then joined under the same rules as string addition.
         */
        override fun visitConcatenationExpression(node: ConcatenationExpression, param: ITypeSystemContext): TypeMirrorDomain =
            getConcatenationType(param, node, node.first.type(param), node.second.type(param))

        /**
         * Operand types are not checked here; the result is always an integer-like number,
         * nullable when either operand is.
         */
        override fun visitBitwiseAndExpression(node: BitwiseAndExpression, param: ITypeSystemContext): TypeMirrorDomain {
            val nullable = node.first.type(param).isNullable or node.second.type(param).isNullable
            return TypeMirrorDomain.create(param.typeMap, nullable, param.typeMap.decimal, DecimalTypeDescriptor.INT_LIKE)
        }

        override fun visitCastExpression(node: CastExpression, param: ITypeSystemContext): TypeMirrorDomain =
            getCastType(param, node)

        /**
         * Smart casts are added first, so the values are typed with the narrowed operands. A CASE
         * without ELSE may give NULL, unless the ELSE is known to be unreachable.
         */
        override fun visitCaseExpression(node: CaseExpression, param: ITypeSystemContext): TypeMirrorDomain {
            // The casts are generated before any operand is typed, so the later types see the
            // narrowed values.
            smartCastGenerator.generateSmartCasts(param, node)
            node.check?.type(param)
            node.alternatives.forEach { it.predicate.type(param) }
            val valueTypes = node.alternatives.map { it.value.type(param) } + listOfNotNull(node.elseValue?.type(param))
            val merged = TypeMirrorDomain.simpleMerge(param.typeMap, valueTypes)
            // Example: CASE WHEN x THEN 1 END has no ELSE, so its number type is made nullable;
            // with unreachableElse set it is left as it is.
            val result = if (node.elseValue == null && !node.unreachableElse) merged.makeNullable() else merged
            return adjustNumberDescriptor(result)
        }

        /**
         * A qualifier is kept only when the restriction is a single primitive type, and it is
         * taken from the operand's qualifier for that type.
         */
        override fun visitRestrictedTypesExpression(node: RestrictedTypesExpression, param: ITypeSystemContext): TypeMirrorDomain {
            val operandType = node.operand.type(param)
            val descriptor = (node.types as? PrimitiveTypeMirror)?.let { operandType.typeDescriptor(it) }
            return TypeMirrorDomain.create(param.typeMap, node.types, descriptor)
        }

        /**
         * Example: taking String out of {String(10), Number(5, 2)} leaves Number with its (5, 2)
         * qualifier, because qualifiers of removed natures are dropped as well.
         */
        override fun visitRemoveTypesExpression(node: RemoveTypesExpression, param: ITypeSystemContext): TypeMirrorDomain {
            val operandType = node.operand.type(param)
            val types = operandType.typeSet - node.excludedTypes
            return TypeMirrorDomain.create(param.typeMap, types, operandType.descriptors.filter { param.typeMap[it.nature] in types })
        }

        // endregion

        // region aggregates

        override fun visitCountAllExpression(node: CountAllExpression, param: ITypeSystemContext): TypeMirrorDomain =
            countType(param.typeMap)

        /**
         * The operand is typed before any check, so it is validated even for COUNT.
         */
        override fun visitUnaryAggregateExpression(node: UnaryAggregateExpression, param: ITypeSystemContext): TypeMirrorDomain {
            val operandType = node.operand.type(param)
            // DISTINCT is checked before the COUNT shortcut, so SUM(DISTINCT x) fails while
            // COUNT(DISTINCT x) passes.
            if (node.distinct && node.function != UnaryAggregateFunction.COUNT) {
                throw TreeSqlValidationException(node.position, messages.distinct_supported_only_for_count())
            }
            val typeMap = param.typeMap
            if (node.function == UnaryAggregateFunction.COUNT) {
                return countType(typeMap)
            }
            // SUM and AVG take only numbers; MIN and MAX also take strings, booleans, dates,
            // durations and UUIDs.
            val allowedNatures = if (node.function == UnaryAggregateFunction.MIN || node.function == UnaryAggregateFunction.MAX)
                MIN_MAX_NATURES
            else
                SUM_AVG_NATURES
            // Unknown types always pass; any structural or reference type, or a primitive of a
            // disallowed nature, is reported.
            val unsupported = operandType.typeSet.filter {
                it !is UnknownTypeMirror && (it !is PrimitiveTypeMirror || it.nature !in allowedNatures)
            }
            if (unsupported.isNotEmpty()) {
                throw TreeSqlValidationException(
                    node.position,
                    messages.aggregate_functions_not_supported_for_types(typeMirrorsToMessage(langAlias, unsupported))
                )
            }
            // An aggregate over no rows gives NULL.
            val result = operandType.makeNullable()
            // A host number without qualifiers is wider than a column; it is cut to fit first.
            val descriptor = result.decimalDescriptor()?.let { adjustNumberDescriptor(it) } ?: return result
            // Example: SUM over Number(10, 2) keeps 2 fractional digits and gets every remaining
            // digit for the integer part, while AVG over Number(5, 0) keeps 5 integer digits and
            // gets MIN_FRACTIONAL_PART_LENGTH fractional ones; MIN and MAX keep the operand's
            // type.
            return when (node.function) {
                // A sum may need all the digits there are; it keeps the fraction of the operand.
                UnaryAggregateFunction.SUM ->
                    result.with(adjustNumberDescriptor(
                        DecimalTypeDescriptor.create(MAX_NUMBER_LENGTH - descriptor.fractionalPartLength, descriptor.fractionalPartLength)
                    ))
                // An average lies between the smallest and the largest value, so the integer part
                // stays; the fraction gets at least MIN_FRACTIONAL_PART_LENGTH digits.
                UnaryAggregateFunction.AVG ->
                    result.with(adjustNumberDescriptor(
                        DecimalTypeDescriptor.create(
                            descriptor.integerPartLength,
                            maxOf(descriptor.fractionalPartLength, MIN_FRACTIONAL_PART_LENGTH)
                        )
                    ))
                else -> result
            }
        }

        // endregion

        // region predicates

        override fun visitCompareExpression(node: CompareExpression, param: ITypeSystemContext): TypeMirrorDomain =
            predicateType(param, node.first, node.second)

        /**
         * The operands are typed through predicateType, but its nullable result is dropped: the
         * comparison is always TRUE or FALSE.
         */
        override fun visitIsDistinctFromExpression(node: IsDistinctFromExpression, param: ITypeSystemContext): TypeMirrorDomain {
            predicateType(param, node.first, node.second)
            return TypeMirrorDomain.create(param.typeMap, param.typeMap.boolean)
        }

        /**
         * The operand is typed only to be checked and kept; IS NULL never gives NULL.
         */
        override fun visitIsNullExpression(node: IsNullExpression, param: ITypeSystemContext): TypeMirrorDomain {
            node.operand.type(param)
            return TypeMirrorDomain.create(param.typeMap, param.typeMap.boolean)
        }

        /**
         * The checked value and both bounds count for nullability.
         */
        override fun visitBetweenExpression(node: BetweenExpression, param: ITypeSystemContext): TypeMirrorDomain =
            predicateType(param, node.check, node.first, node.second)

        /**
         * x IN () is never NULL; otherwise a nullable operand or item may make it NULL.
         */
        override fun visitInListExpression(node: InListExpression, param: ITypeSystemContext): TypeMirrorDomain {
            // The checked value and all the items are typed; x IN () is FALSE for any x, so its
            // nullability is removed.
            val type = predicateType(param, *(listOf(node.check) + node.list).toTypedArray())
            return if (node.list.isEmpty()) type.makeNonNullable() else type
        }

        /**
         * The checked value is typed before the subquery's columns are counted.
         */
        override fun visitInSelectExpression(node: InSelectExpression, param: ITypeSystemContext): TypeMirrorDomain {
            val checkType = node.check.type(param)
            val select = node.select.select
            // Example: (a, b) IN (SELECT c, d ...) needs two columns in every union part, while a
            // single value needs one.
            val columnsCount = (node.check as? TupleExpression)?.components?.size ?: 1
            checkColumnsCount(param, select, columnsCount)
            // A column of unknown type counts as nullable, just as a nullable one does.
            val columnsNullable = (0 until columnsCount).any {
                isNullableOrUnknown(getSelectItemTypeDomain(param, this@DomainExpressionTypeCalculator, select, it))
            }
            return booleanType(param.typeMap, isNullableOrUnknown(checkType) || columnsNullable)
        }

        /**
         * Only the select list is validated; the columns are not typed, and EXISTS never gives
         * NULL.
         */
        override fun visitExistsExpression(node: ExistsExpression, param: ITypeSystemContext): TypeMirrorDomain {
            nodeValidator.validateSelectList(param, node.select.select)
            return TypeMirrorDomain.create(param.typeMap, param.typeMap.boolean)
        }

        /**
         * ESCAPE is optional, and when it is absent it plays no part in nullability.
         */
        override fun visitLikeExpression(node: LikeExpression, param: ITypeSystemContext): TypeMirrorDomain =
            predicateType(param, *listOfNotNull(node.check, node.pattern, node.escape).toTypedArray())

        override fun visitMatchesExpression(node: MatchesExpression, param: ITypeSystemContext): TypeMirrorDomain =
            predicateType(param, node.check, node.pattern)

        /**
         * Only the checked value is typed, and it alone decides nullability.
         */
        override fun visitRefsExpression(node: RefsExpression, param: ITypeSystemContext): TypeMirrorDomain =
            predicateType(param, node.check)

        /**
         * Smart casts are added first, so later operands are typed with the narrowed values.
         */
        override fun visitLogicalMultiExpression(node: LogicalMultiExpression, param: ITypeSystemContext): TypeMirrorDomain {
            // The casts come before the operands are typed, so each operand may see values
            // narrowed by the ones before it.
            smartCastGenerator.generateSmartCasts(param, node)
            return predicateType(param, *node.operands.toTypedArray())
        }

        /**
         * The result has the nullability of the negated operand.
         */
        override fun visitLogicalNotExpression(node: LogicalNotExpression, param: ITypeSystemContext): TypeMirrorDomain =
            predicateType(param, node.operand)

        /**
         * The assertion is a Boolean whose nullability comes from the asserted predicate.
         */
        override fun visitDbAssertExpression(node: DbAssertExpression, param: ITypeSystemContext): TypeMirrorDomain =
            predicateType(param, node.predicate)

        // endregion

        // region external and synthetic expressions

        /**
         * The inner expression is typed on its own side (the external connection, or the main
         * database), and its types are carried over to the side of the node.
         */
        override fun visitExternalExpression(node: ExternalExpression, param: ITypeSystemContext): TypeMirrorDomain {
            // When the node leads from the external side to the main one, the inner expression
            // lies on connection id; otherwise it is on the main side (null). The connection is
            // pushed only while the inner expression is typed.
            val innerType = withConnection(param, if (node.externalToMain) node.id else null) {
                node.externalExpression.type(param)
            }
            // The inner type is then moved into the registry of the side the node belongs to.
            return translateExternalType(param, innerType, node.id, toMain = node.externalToMain)
        }

        /**
         * The value is computed on the main side and used on the external connection.
         */
        override fun visitExternalSubExpressionValue(node: ExternalSubExpressionValue, param: ITypeSystemContext): TypeMirrorDomain {
            // A name missing from the container throws IllegalStateException.
            val subExpression = checkNotNull(externalSubExpressionsContainer.parameters[node.name]) {
                "External sub-expression ${node.name} not found"
            }
            // Read before the switch to the main side, so it names the connection the node itself
            // is used on.
            val connectionId = param.externalConnectionId
            // The sub-expression is typed on the main side, wherever the node is.
            val mainType = withConnection(param, null) { subExpression.expression.type(param) }
            // In the main context there is nothing to translate.
            return if (connectionId == null) mainType
            else translateExternalType(param, mainType, connectionId, toMain = false)
        }

        /**
         * The operand is typed only to check and keep it; the result type is the one stored in the
         * node.
         */
        override fun visitComposeExpression(node: ComposeExpression, param: ITypeSystemContext): TypeMirrorDomain {
            node.operand.type(param)
            return node.resultType
        }

        /**
         * Each argument is typed for its checks, and the node's own stored result type is
         * returned.
         */
        override fun visitDbArbitraryDmfFunctionExpression(node: DbArbitraryDmfFunctionExpression, param: ITypeSystemContext): TypeMirrorDomain {
            node.arguments.forEach { it.type(param) }
            return node.resultType
        }

        /**
         * The target type and qualifier come from the node; only the operand's nullability is
         * passed on.
         */
        override fun visitDbConvertExpression(node: DbConvertExpression, param: ITypeSystemContext): TypeMirrorDomain =
            TypeMirrorDomain.create(param.typeMap, node.operand.type(param).isNullable, node.type, node.descriptor)

        /**
         * The result is the operand's type unchanged.
         */
        override fun visitDbNCharExpression(node: DbNCharExpression, param: ITypeSystemContext): TypeMirrorDomain =
            node.operand.type(param)

        /**
         * The result is always an unlimited string, nullable when the string or the count is.
         */
        override fun visitDbReplicateExpression(node: DbReplicateExpression, param: ITypeSystemContext): TypeMirrorDomain {
            val nullable = node.string.type(param).isNullable or node.count.type(param).isNullable
            return TypeMirrorDomain.create(param.typeMap, nullable, param.typeMap.string, StringTypeDescriptor.create(Length.Unlimited))
        }

        /**
         * Operands are not typed; type, qualifier and nullability all come from the node.
         */
        override fun visitDbGetJsonbObjectElementExpression(node: DbGetJsonbObjectElementExpression, param: ITypeSystemContext): TypeMirrorDomain =
            TypeMirrorDomain.create(param.typeMap, node.nullable, node.type, node.descriptor)

        /**
         * The component is picked by index from the pack description and is always nullable.
         */
        override fun visitDbExtractExpression(node: DbExtractExpression, param: ITypeSystemContext): TypeMirrorDomain {
            val component = node.packDescription[node.index]
            return TypeMirrorDomain.create(param.typeMap, true, component.type, component.descriptor)
        }

        /**
         * The condition is typed only to check and keep it; the value gives the nullability, and
         * the node gives the type and qualifier.
         */
        override fun visitDbGuardedValueExpression(node: DbGuardedValueExpression, param: ITypeSystemContext): TypeMirrorDomain {
            node.condition.type(param)
            val valueType = node.value.type(param)
            return TypeMirrorDomain.create(param.typeMap, valueType.isNullable, node.valueType, node.valueTypeDescriptor)
        }

        // endregion
    }

    // region parameters

    private fun getParameterType(typeSystemContext: ITypeSystemContext, node: ParameterExpression): TypeMirrorDomain {
        // Without parameter values, and while deducing parameter types, every parameter has an
        // unknown type.
        val typeMap = typeSystemContext.typeMap
        // While parameter types are being deduced, parameters have no type of their own.
        if (parameterTypeDeduceMode || parameterValues == null) {
            return TypeMirrorDomain.create(typeMap, typeMap.unknown)
        }
        // Example: an IN list parameter holding 1 and 2.5 gets the merge of two number types,
        // adjusted by adjustNumberDescriptor, while an empty list is typed as NULL only.
        return when (val parameter = parameterValues.getParameter(node.name, node.position)) {
            is TreeSqlParameter.SingleValue -> ValueTypeDomainDeterminer.inferTypeDomain(typeMap, parameter.value)
            // A list (of an IN list) may hold values of any of its item types.
            is TreeSqlParameter.ListValue ->
                if (parameter.values.isEmpty()) TypeMirrorDomain.create(typeMap, typeMap.null_)
                else TypeMirrorDomain.simpleMerge(typeMap, parameter.values.map { ValueTypeDomainDeterminer.inferTypeDomain(typeMap, it) })
                    .let { adjustNumberDescriptor(it) }
            // Only the declared types are known; the value may be NULL only when they include the
            // NULL type.
            is TreeSqlParameter.TypeOnly ->
                TypeMirrorDomain.create(
                    typeMap,
                    parameter.type.types.map { typeSystemContext.typeMirrorRegistry.getTypeMirror(it) }
                )
        }
    }

    /**
     * A parameter made from an expression has the type of that expression. A transformed value
     * has the type of the value it becomes, when that can be computed, and an unknown type
     * otherwise.
     */
    private fun getDerivativeParameterType(typeSystemContext: ITypeSystemContext, name: ShortName): TypeMirrorDomain {
        // A name missing from the map throws IllegalStateException.
        val parameter = checkNotNull(derivativeParameters[name]) { "Derivative parameter $name not found" }
        val typeMap = typeSystemContext.typeMap
        // A parameter made from an expression returns that expression's type at once; for the
        // transforming kinds the source values decide.
        val sources = when (parameter) {
            is ExpressionDerivativeParameter -> return parameter.expression.type(typeSystemContext)
            is SingleValueTransformingDerivativeParameter -> listOf(parameter.value)
            is ValuePairTransformingDerivativeParameter -> listOf(parameter.first, parameter.second)
        }
        // The sources are typed before any computing, so the const computer works on typed nodes.
        sources.forEach { it.type(typeSystemContext) }
        // computeDerivativeParameter runs only when every source computes to a value; if one does
        // not, or parameter types are being deduced, the type is unknown.
        val computable = !parameterTypeDeduceMode &&
            sources.all { constComputer.compute(it, true) is ComputationResult.Computed }
        return if (computable)
            ValueTypeDomainDeterminer.inferTypeDomain(typeMap, constComputer.computeDerivativeParameter(name))
        else
            TypeMirrorDomain.create(typeMap, typeMap.unknown)
    }

    // endregion

    // region columns

    /**
     * The statement whose select list an ORDER BY item refers to, and that list: a union part's
     * own ORDER BY refers to the part, a statement's ORDER BY to its first part.
     */
    private fun getOrderedSelect(node: IExpression): Pair<SelectStatement, List<ISelectListItem>> {
        // The reference must sit directly under an ORDER BY item, and that item must sit directly
        // under a statement or a union part.
        val item = node.parent as? ExpressionWithDirection
            ?: throw IllegalStateException("Column reference $node outside of ORDER BY")
        return when (val owner = item.parent) {
            is SelectStatement -> owner to owner.unionParts.first().selectList
            is UnionPart -> (owner.parent as SelectStatement) to owner.selectList
            else -> throw IllegalStateException("Column reference $node outside of ORDER BY")
        }
    }

    /**
     * The first part's list, or the list of a single-part statement, is typed as a column of the
     * whole statement; a later part's own ORDER BY types that part's own item.
     */
    private fun getColumnType(
        typeSystemContext: ITypeSystemContext,
        select: SelectStatement,
        selectList: List<ISelectListItem>,
        index: Int
    ): TypeMirrorDomain =
        if (selectList === select.unionParts.first().selectList || select.unionParts.size == 1)
            /**
             * Any other item kind in a later part's list fails the cast to
             * ExpressionSelectListItem.
             */
            getSelectItemTypeDomain(typeSystemContext, this, select, index)
        else
            (selectList[index] as ExpressionSelectListItem).expression.type(typeSystemContext)

    /**
     * The select list is validated first, then every union part must have expectedCount columns;
     * the error points at the statement.
     */
    private fun checkColumnsCount(typeSystemContext: ITypeSystemContext, select: SelectStatement, expectedCount: Int) {
        nodeValidator.validateSelectList(typeSystemContext, select)
        if (select.unionParts.any { it.selectList.size != expectedCount }) {
            throw TreeSqlValidationException(select.position, messages.unexpected_columns_count(expectedCount))
        }
    }

    // endregion

    // region operations

    /**
     * The only non-null type of a value, or null when the value is always NULL or its type is not
     * known. A compound value is refused.
     */
    private fun getSingleType(node: IExpression, typeMap: PrimitiveTypeMap, type: TypeMirrorDomain): TypeMirror? {
        // Examples: {Number, NULL} gives Number, {NULL} gives null, {Number, String} is refused,
        // and any unknown type gives null.
        val types = type.typeSet - typeMap.null_
        if (types.any { it is UnknownTypeMirror }) return null
        if (types.size > 1) {
            throw TreeSqlValidationException(node.position, messages.operation_doesnt_support_compound_type())
        }
        return types.singleOrNull()
    }

    /**
     * Numbers give a number sized by the operation; a duration may be added to or subtracted
     * from a duration or a date, and multiplied or divided by a number; two dates of one kind give
     * the duration between them; strings and byte strings are joined by addition.
     */
    private fun getArithmeticType(
        typeSystemContext: ITypeSystemContext,
        node: IExpression,
        operation: ArithmeticOperation,
        firstType: TypeMirrorDomain,
        secondType: TypeMirrorDomain
    ): TypeMirrorDomain {
        // The result is nullable when either operand is.
        val typeMap = typeSystemContext.typeMap
        val nullable = firstType.isNullable || secondType.isNullable
        // An unknown type on either side makes the result unknown before the operands are checked
        // further.
        if (firstType.typeSet.any { it is UnknownTypeMirror } || secondType.typeSet.any { it is UnknownTypeMirror }) {
            return TypeMirrorDomain.create(typeMap, nullable, typeMap.unknown)
        }
        // Either call throws when its operand has more than one non-null type.
        val first = getSingleType(node, typeMap, firstType)
        val second = getSingleType(node, typeMap, secondType)
        // NULL on one side gives NULL of the other side's type.
        if (first == null || second == null) {
            return when {
                first != null -> firstType.makeNullable()
                second != null -> secondType.makeNullable()
                else -> TypeMirrorDomain.create(typeMap, typeMap.null_)
            }
        }
        val additive = operation == ArithmeticOperation.ADDITION || operation == ArithmeticOperation.SUBTRACTION
        val multiplicative = operation == ArithmeticOperation.MULTIPLICATION || operation == ArithmeticOperation.DIVISION
        return when {
            // The qualifier stays null unless both sides have a decimal qualifier.
            first is PrimitiveTypeMirror.Decimal && second is PrimitiveTypeMirror.Decimal -> {
                val descriptor = firstType.decimalDescriptor()?.let { f ->
                    secondType.decimalDescriptor()?.let { s -> getArithmeticDescriptor(operation, f, s) }
                }
                TypeMirrorDomain.create(typeMap, nullable, typeMap.decimal, descriptor)
            }
            // A duration plus or minus a duration is a duration.
            first is PrimitiveTypeMirror.Duration && second is PrimitiveTypeMirror.Duration && additive ->
                TypeMirrorDomain.create(typeMap, nullable, typeMap.duration)
            // Duration * number, duration / number and number * duration are allowed, but number /
            // duration is not.
            first is PrimitiveTypeMirror.Duration && second is PrimitiveTypeMirror.Decimal && multiplicative ||
                first is PrimitiveTypeMirror.Decimal && second is PrimitiveTypeMirror.Duration && operation == ArithmeticOperation.MULTIPLICATION ->
                TypeMirrorDomain.create(typeMap, nullable, typeMap.duration)
            // A date plus or minus a duration keeps the date's own type, e.g. LocalDate + duration
            // is a LocalDate.
            first is PrimitiveTypeMirror && first.nature in DATE_NATURES && second is PrimitiveTypeMirror.Duration && additive ->
                TypeMirrorDomain.create(typeMap, nullable, first)
            // Duration + date is allowed only for addition, so duration - date is refused.
            first is PrimitiveTypeMirror.Duration && second is PrimitiveTypeMirror && second.nature in DATE_NATURES &&
                operation == ArithmeticOperation.ADDITION ->
                TypeMirrorDomain.create(typeMap, nullable, second)
            // Both must be of the same kind: LocalDate - LocalDate is a duration, while LocalDate
            // - LocalDateTime falls through to the different-types error.
            first is PrimitiveTypeMirror && first.nature in DATE_NATURES && first == second &&
                operation == ArithmeticOperation.SUBTRACTION ->
                TypeMirrorDomain.create(typeMap, nullable, typeMap.duration)
            (first is PrimitiveTypeMirror.String || first is PrimitiveTypeMirror.Binary) && operation == ArithmeticOperation.ADDITION ->
                getConcatenationType(typeSystemContext, node, firstType, secondType)
            // Example: String + Number goes to concatenation and fails there, while Boolean +
            // Number fails here.
            first != second ->
                throw TreeSqlValidationException(node.position, messages.operation_doesnt_support_different_type_operands())
            else ->
                throw TreeSqlValidationException(node.position, messages.operation_doesnt_support_type(first.getName(langAlias)))
        }
    }

    /**
     * For example Number(5, 2) + Number(3, 1) gives Number(6, 2) (4 integer digits) and
     * Number(5, 2) * Number(3, 1) gives Number(8, 3); the result is narrowed to MAX_NUMBER_LENGTH
     * digits.
     */
    private fun getArithmeticDescriptor(
        operation: ArithmeticOperation,
        first: DecimalTypeDescriptor,
        second: DecimalTypeDescriptor
    ): DecimalTypeDescriptor {
        // Example: Number(5, 2) / Number(3, 1) gives 3 + 1 = 4 integer digits and
        // max(MIN_FRACTIONAL_PART_LENGTH, 2 + 2 + 1 + 1) fractional ones, while Number(5, 2) %
        // Number(3, 1) gives min(3, 2) = 2 integer and max(2, 1) = 2 fractional digits.
        val i1 = first.integerPartLength
        val f1 = first.fractionalPartLength
        val i2 = second.integerPartLength
        val f2 = second.fractionalPartLength
        val descriptor = when (operation) {
            ArithmeticOperation.ADDITION, ArithmeticOperation.SUBTRACTION ->
                DecimalTypeDescriptor.create(maxOf(i1, i2) + 1, maxOf(f1, f2))
            ArithmeticOperation.MULTIPLICATION ->
                DecimalTypeDescriptor.create(i1 + i2, f1 + f2)
            // Dividing by a fraction moves digits into the integer part; the quotient keeps at least
            // MIN_FRACTIONAL_PART_LENGTH fractional digits.
            ArithmeticOperation.DIVISION ->
                DecimalTypeDescriptor.create(i1 + f2, maxOf(MIN_FRACTIONAL_PART_LENGTH, f1 + i2 + f2 + 1))
            // The remainder is smaller than both the dividend and the divisor.
            ArithmeticOperation.MODULO ->
                DecimalTypeDescriptor.create(minOf(i1, i2), maxOf(f1, f2))
        }
        return adjustNumberDescriptor(descriptor)
    }

    /**
     * Strings (or byte strings) are joined; the length is the sum of the lengths, unlimited when
     * either is.
     */
    private fun getConcatenationType(
        typeSystemContext: ITypeSystemContext,
        node: IExpression,
        firstType: TypeMirrorDomain,
        secondType: TypeMirrorDomain
    ): TypeMirrorDomain {
        // Unknown types take precedence, as in arithmetic.
        val typeMap = typeSystemContext.typeMap
        val nullable = firstType.isNullable || secondType.isNullable
        if (firstType.typeSet.any { it is UnknownTypeMirror } || secondType.typeSet.any { it is UnknownTypeMirror }) {
            return TypeMirrorDomain.create(typeMap, nullable, typeMap.unknown)
        }
        val first = getSingleType(node, typeMap, firstType)
        val second = getSingleType(node, typeMap, secondType)
        // NULL on one side gives the other side's type; NULL on both gives the NULL type.
        val type = first ?: second ?: return TypeMirrorDomain.create(typeMap, typeMap.null_)
        // A string cannot be joined with a byte string.
        if (first != null && second != null && first != second) {
            throw TreeSqlValidationException(node.position, messages.operation_doesnt_support_different_type_operands())
        }
        // Example: String(10) || String(20) gives String(30), not exact; String(10) || an
        // unlimited string is unlimited; NULL || String(10) gives String(10), since a NULL side
        // adds no length.
        val lengths = listOfNotNull(first?.let { lengthOf(firstType, it) }, second?.let { lengthOf(secondType, it) })
        val length = if (lengths.any { it !is Length.Limited }) Length.Unlimited
            else Length.Limited.create(lengths.sumOf { (it as Length.Limited).value }, isExact = false)
        // Only strings and byte strings can be joined, so Number || Number is refused here.
        val descriptor: TypeDescriptor = when (type) {
            is PrimitiveTypeMirror.String -> StringTypeDescriptor.create(length)
            is PrimitiveTypeMirror.Binary -> BinaryTypeDescriptor.create(length)
            else -> throw TreeSqlValidationException(node.position, messages.operation_doesnt_support_type(type.getName(langAlias)))
        }
        return TypeMirrorDomain.create(typeMap, nullable, type, descriptor)
    }

    /**
     * A string or byte string with no qualifier counts as unlimited; other types have no length.
     */
    private fun lengthOf(domain: TypeMirrorDomain, type: TypeMirror): Length? = when (type) {
        is PrimitiveTypeMirror.String -> domain.stringDescriptor()?.length ?: Length.Unlimited
        is PrimitiveTypeMirror.Binary -> domain.binaryDescriptor()?.length ?: Length.Unlimited
        else -> null
    }

    /**
     * The target type with the given qualifier; NULL stays NULL. A qualifier is required for
     * numbers and allowed only for the types that have one. A cast of a value of reference or
     * structure types may only choose one of them.
     */
    private fun getCastType(typeSystemContext: ITypeSystemContext, node: CastExpression): TypeMirrorDomain {
        val typeMap = typeSystemContext.typeMap
        val operandType = node.operand.type(typeSystemContext)
        val target = node.type
        // CAST(x AS NULL) is refused before anything else.
        if (target is PrimitiveTypeMirror.Null) {
            throw TreeSqlValidationException(node.position, messages.cast_to_null_not_supported())
        }
        // A target that is not primitive has no qualifier class, so any qualifier given to it is
        // refused below.
        val descriptorClass = (target as? PrimitiveTypeMirror)?.typeDescriptorClass
        var descriptor = node.typeDescriptor
        // The qualifier must also be of the target's own class, e.g. a string length on Number is
        // refused.
        if (descriptor != null && (descriptorClass == null || !descriptorClass.isInstance(descriptor))) {
            throw TreeSqlValidationException(node.position, messages.type_doesnt_support_qualifier(target.getName(langAlias)))
        }
        // Also true for an operand whose type set is empty.
        val isNullOnly = operandType.typeSet.all { it == typeMap.null_ }
        // Example: CAST(x AS Number) with x of Number(10, 2) keeps (10, 2), but with x of String
        // it needs an explicit qualifier.
        if (descriptorClass != null && descriptor == null) {
            descriptor = when {
                isNullOnly -> descriptorForNullCast(target)
                // A value that already has the target type keeps its qualifier.
                target in operandType -> operandType.typeDescriptor(target as PrimitiveTypeMirror)
                else -> null
            } ?: throw TreeSqlValidationException(node.position, messages.type_requires_qualifier(target.getName(langAlias)))
        }
        // After defaults are applied, a cast to a string or byte string of unlimited length is
        // refused.
        when (descriptor) {
            is StringTypeDescriptor -> if (descriptor.length !is Length.Limited) {
                throw TreeSqlValidationException(node.position, messages.cast_to_unlimited_not_supported())
            }
            is BinaryTypeDescriptor -> if (descriptor.length !is Length.Limited) {
                throw TreeSqlValidationException(node.position, messages.cast_to_unlimited_not_supported())
            }
            else -> {}
        }
        // Any primitive target passes here; a reference or structure target needs the operand to
        // include it already, to be NULL only, or to be of unknown type.
        val convertible = target is PrimitiveTypeMirror || isNullOnly || target in operandType ||
            operandType.typeSet.any { it is UnknownTypeMirror }
        if (!convertible) {
            throw TreeSqlValidationException(
                node.position,
                messages.cast_to_other_type_not_supported(target.getName(langAlias), typeMirrorsToMessage(langAlias, operandType.typeSet))
            )
        }
        // The result keeps only the operand's nullability, e.g. a nullable string cast to
        // Number(10, 2) gives a nullable Number(10, 2).
        return TypeMirrorDomain.create(typeMap, operandType.isNullable, target, descriptor)
    }

    // endregion

    // region predicates

    private fun isNullableOrUnknown(type: TypeMirrorDomain): Boolean =
        type.isNullable || type.typeSet.any { it is UnknownTypeMirror }

    /**
     * A predicate is NULL (unknown) when any of its operands may be NULL.
     */
    private fun predicateType(typeSystemContext: ITypeSystemContext, vararg operands: IExpression): TypeMirrorDomain =
        booleanType(typeSystemContext.typeMap, operands.map { it.type(typeSystemContext) }.any { isNullableOrUnknown(it) })

    /**
     * Nullable only when the caller says so.
     */
    private fun booleanType(typeMap: PrimitiveTypeMap, nullable: Boolean): TypeMirrorDomain =
        TypeMirrorDomain.create(typeMap, nullable, typeMap.boolean)

    /**
     * A count is a long-like number and is never nullable, since over no rows it is 0.
     */
    private fun countType(typeMap: PrimitiveTypeMap): TypeMirrorDomain =
        TypeMirrorDomain.create(typeMap, typeMap.decimal, DecimalTypeDescriptor.LONG_LIKE)

    // endregion

    // region external connections

    private fun <T> withConnection(typeSystemContext: ITypeSystemContext, connectionId: Int?, action: () -> T): T {
        // A null id stands for the main side. The id is popped in finally, so the stack is the
        // same as before even when action throws.
        typeSystemContext.addExternalConnectionId(connectionId)
        try {
            // The result of action is returned unchanged.
            return action()
        } finally {
            typeSystemContext.popLastExternalConnectionId()
        }
    }

    /**
     * Carries [type] between the main type system and that of the external connection: primitive
     * types by their nature, with their qualifiers, the others through their host types.
     */
    private fun translateExternalType(
        typeSystemContext: ITypeSystemContext,
        type: TypeMirrorDomain,
        connectionId: Int,
        toMain: Boolean
    ): TypeMirrorDomain {
        // Each registry is read while its own side is pushed, and both pushes are undone before
        // the next step.
        val mainRegistry = withConnection(typeSystemContext, null) { typeSystemContext.typeMirrorRegistry }
        val externalRegistry = withConnection(typeSystemContext, connectionId) { typeSystemContext.typeMirrorRegistry }
        // Without a separate connection (e.g. in the main context) both sides are the same.
        if (mainRegistry === externalRegistry) return type
        // The direction decides which registry types are taken from and which they are moved into.
        val targetRegistry = if (toMain) mainRegistry else externalRegistry
        val sourceRegistry = if (toMain) externalRegistry else mainRegistry
        val targetMap = targetRegistry.typeMap
        // NULL is a primitive, so it is mapped by nature like the others and nullability carries
        // over.
        val types = type.typeSet.map { mirror ->
            when {
                // A primitive keeps its nature, e.g. a main String becomes the external String.
                mirror is PrimitiveTypeMirror -> targetMap[mirror.nature]
                // An unknown type stays unknown on the target side.
                mirror is UnknownTypeMirror -> targetMap.unknown
                // An external registry that can convert types does so itself; otherwise the type
                // goes through its host type in the source registry.
                externalRegistry is IExternalTypeMirrorRegistry<IG5Type> ->
                    if (toMain) getMainTypeMirror(mainRegistry, externalRegistry, mirror)
                    else getExternalTypeMirror(mainRegistry, externalRegistry, mirror)
                else -> targetRegistry.getTypeMirror(sourceRegistry.getHostType(mirror))
            }
        }
        // Qualifiers are carried over unchanged onto the target map.
        return TypeMirrorDomain.create(targetMap, types, type.descriptors)
    }

    // endregion

    private companion object {
        /**
         * The four date and time natures to which a duration may be added, and whose same-kind
         * difference is a duration.
         */
        val DATE_NATURES = setOf(
            PrimitiveTypeNature.LocalDate,
            PrimitiveTypeNature.LocalTime,
            PrimitiveTypeNature.LocalDateTime,
            PrimitiveTypeNature.Instant
        )

        /**
         * SUM and AVG accept only numbers, and NULL so that a nullable or NULL-only operand
         * passes.
         */
        val SUM_AVG_NATURES = setOf(PrimitiveTypeNature.Decimal, PrimitiveTypeNature.Null)

        /**
         * MIN and MAX accept the ordered primitive natures listed here.
         */
        val MIN_MAX_NATURES = setOf(
            PrimitiveTypeNature.Null,
            PrimitiveTypeNature.Boolean,
            PrimitiveTypeNature.Decimal,
            PrimitiveTypeNature.String,
            PrimitiveTypeNature.LocalDate,
            PrimitiveTypeNature.LocalTime,
            PrimitiveTypeNature.LocalDateTime,
            PrimitiveTypeNature.Instant,
            PrimitiveTypeNature.Duration,
            PrimitiveTypeNature.Uuid
        )
    }
}
