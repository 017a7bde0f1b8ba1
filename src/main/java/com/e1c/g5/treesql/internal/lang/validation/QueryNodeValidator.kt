/*
 * Checks one query node at a time against rules the grammar leaves open, and stops at the first
 * breach by throwing TreeSqlValidationException. validate always runs the declarative property
 * checks first, using the map NODE_PROPERTIES_WITH_DECLARATIVE_VALIDATION that is built once from
 * the node descriptions. It then checks alias uniqueness for FROM-list owners and finally runs the
 * one branch that matches the node's type. Type-based checks get expression types from the
 * ITypeCalculator passed to init. A value that is only known once parameters are bound is not
 * checked here: it is handed to the binding container together with its validator. The top-level
 * helpers also build the type lists used in error messages.
 */
package com.e1c.g5.treesql.internal.lang.validation

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.misc.TextPosition
import com.e1c.g5.datalayer.misc.TreeSqlValidationException
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMap
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMirror
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeNature
import com.e1c.g5.datalayer.typemirrors.TypeMirror
import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.datalayer.views.IExpressionField
import com.e1c.g5.datalayer.views.IField
import com.e1c.g5.datalayer.views.IMultipleField
import com.e1c.g5.datalayer.views.INamedView
import com.e1c.g5.datalayer.views.IReferenceView
import com.e1c.g5.datalayer.views.ITableView
import com.e1c.g5.datalayer.views.ITempTableView
import com.e1c.g5.datalayer.views.IViewProvider
import com.e1c.g5.datalayer.views.IVirtualView
import com.e1c.g5.treesql.ComputationResult
import com.e1c.g5.treesql.DerivativeParameterContainer
import com.e1c.g5.treesql.IConstComputer
import com.e1c.g5.treesql.IValueValidatorBindingContainer
import com.e1c.g5.treesql.ast.Batch
import com.e1c.g5.treesql.ast.FakeNode
import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.IQueryNodeProperty
import com.e1c.g5.treesql.ast.PropertyKind
import com.e1c.g5.treesql.ast.ValuePropertyMetadata
import com.e1c.g5.treesql.ast.expressions.CompareExpression
import com.e1c.g5.treesql.ast.expressions.CompareOperator
import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.aggregate.UnaryAggregateExpression
import com.e1c.g5.treesql.ast.expressions.aggregate.isGroup
import com.e1c.g5.treesql.ast.expressions.check.BetweenExpression
import com.e1c.g5.treesql.ast.expressions.check.InListExpression
import com.e1c.g5.treesql.ast.expressions.check.LikeExpression
import com.e1c.g5.treesql.ast.expressions.check.RefsExpression
import com.e1c.g5.treesql.ast.expressions.column.ColumnAliasExpression
import com.e1c.g5.treesql.ast.expressions.column.ColumnNumberExpression
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.ast.expressions.value.FieldExpression
import com.e1c.g5.treesql.ast.expressions.value.ParameterExpression
import com.e1c.g5.treesql.ast.misc.deepCopy
import com.e1c.g5.treesql.ast.nodeSequence
import com.e1c.g5.treesql.ast.statements.CreateTempTableStatement
import com.e1c.g5.treesql.ast.statements.DeleteStatement
import com.e1c.g5.treesql.ast.statements.ExpressionSelectListItem
import com.e1c.g5.treesql.ast.statements.IFromListOwner
import com.e1c.g5.treesql.ast.statements.InsertSelectStatement
import com.e1c.g5.treesql.ast.statements.InsertValuesStatement
import com.e1c.g5.treesql.ast.statements.SelectStatement
import com.e1c.g5.treesql.ast.statements.UpdateStatement
import com.e1c.g5.treesql.ast.statements.leafFromListSequence
import com.e1c.g5.treesql.ast.validation.SingleValueValidator
import com.e1c.g5.treesql.astprocessing.ALL_NODE_DESCRIPTIONS
import com.e1c.g5.treesql.customsource.ValueBasedSourceDescription
import com.e1c.g5.treesql.domain.QueryTerms
import com.e1c.g5.treesql.internal.lang.functions.IFunctionRegistry
import com.e1c.g5.treesql.internal.lang.messages
import com.e1c.g5.treesql.internal.lang.transformation.compound.ITypeSystemContext
import com.e1c.g5.treesql.internal.lang.transformation.context.linking.FieldLinker
import com.e1c.g5.treesql.internal.lang.transformation.context.linking.getNamedView
import com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation.ITypeCalculator
import com.e1c.g5.treesql.internal.lang.transformation.initialtransforms.checkUnionPartsAligned
import com.e1c.g5.treesql.lang.parameters.ParameterMetaContainer
import com.e1c.g5.treesql.lang.parameters.TreeSqlParameter
import com.e1c.g5.treesql.lang.transformation.context.getFunction
import com.e1c.g5rt.types.utils.INamespaceContext
import com.e1c.g5rt.types.utils.QNames
import com.e1c.g5rt.utils.common.LangAlias

/**
 * Keys are node descriptions and values are their properties whose metadata is
 * ValuePropertyMetadata with type natures, a validator factory or both. Descriptions with no such
 * property are left out, so a lookup for them yields null.
 */
internal val NODE_PROPERTIES_WITH_DECLARATIVE_VALIDATION =
    ALL_NODE_DESCRIPTIONS.asSequence()
        .map {
            it to it.properties.asSequence().filter { property ->
                property.expressionMetadata.let {
                    // Inside let, it is the property's expression metadata, not the node
                    // description of the outer lambda.
                    it is ValuePropertyMetadata && (it.typeNatures != null || it.validatorFactory != null)
                }
            }
        }
        .filter { it.second.any() }
        .associate { it.first to it.second.toList() }

/**
 * Leaf FROM items without an alias are ignored. groupBy keeps the order of first occurrence, so
 * the error is raised at the second item of the earliest repeated alias. For example, FROM A AS t,
 * B AS t, C AS t reports at B.
 */
internal fun checkUniqueTableAliases(node: IFromListOwner) {
    node.fromList.leafFromListSequence()
        .filter { it.alias != null }
        .groupBy { it.alias!! }
        .entries
        .firstOrNull { it.value.size > 1 }
        ?.let { throw TreeSqlValidationException(it.value[1].position, messages.duplicated_table_alias(it.key)) }
}

/**
 * With null natures the result is the any-type term. Otherwise natures missing from typeMap are
 * dropped, and the rest are turned into their plain names joined by the separator. A non-null set
 * whose natures are all absent from the map gives an empty text, not the any-type term.
 */
internal fun typeNaturesToMessage(
    typeMap: PrimitiveTypeMap,
    langAlias: LangAlias,
    typeNatures: Set<PrimitiveTypeNature>?,
    separator: String = " | "
): String =
    typeNatures
        ?.filter { typeMap.types.containsKey(it) }
        ?.joinToString(separator) { typeMap[it].getName(langAlias).namePlain }
        ?: QueryTerms.ANY_TYPE.inLang(langAlias)

/**
 * Uses the full names, in the collection's iteration order, joined by " | ".
 */
internal fun typeMirrorsToMessage(
    langAlias: LangAlias,
    types: Collection<TypeMirror>
): String = types.joinToString(" | ") { it.getName(langAlias).fullName }

/**
 * The checks of single query nodes that the grammar cannot express: operand types of operators and
 * comparisons, function signatures, parameter use, table and column aliases, clauses of queries
 * that create temp tables and the targets and field lists of INSERT, UPDATE and DELETE. Every
 * problem is reported by throwing [TreeSqlValidationException].
 *
 * The constructor only keeps its arguments; the collaborators made later are given by [init], and
 * nothing may be validated before that call.
 */
internal class QueryNodeValidator(
    private val langAlias: LangAlias,
    private val namespaceContext: INamespaceContext,
    private val ownerName: QNames?,
    private val viewProvider: IViewProvider,
    private val functionRegistry: IFunctionRegistry,
    private val parameterValues: ParameterMetaContainer,
    private val derivativeParameterContainer: DerivativeParameterContainer,
    private val valueValidatorBindingContainer: IValueValidatorBindingContainer,
    private val parameterTypeDeduceMode: Boolean,
    private val disableTypeValidationOnCompare: Boolean,
    private val disableTempTableNameUniqueCheck: Boolean,
) : IQueryNodeValidator {
    /**
     * These three are set only by init. Any validation before init fails with
     * UninitializedPropertyAccessException.
     */
    private lateinit var typeCalculator: ITypeCalculator
    private lateinit var fieldLinker: FieldLinker
    private lateinit var constComputer: IConstComputer

    /**
     * Must run before validate or validateSelectList. Calling it again replaces all three
     * collaborators.
     */
    fun init(typeCalculator: ITypeCalculator, fieldLinker: FieldLinker, constComputer: IConstComputer) {
        this.typeCalculator = typeCalculator
        this.fieldLinker = fieldLinker
        this.constComputer = constComputer
    }

    /**
     * The order is fixed: declarative checks, then FROM alias uniqueness, then at most one
     * type-specific branch. Node types not listed in the when get only the first two checks.
     */
    override fun validate(typeSystemContext: ITypeSystemContext, node: IQueryNode) {
        validateDeclarativeProperties(typeSystemContext, node)

        if (node is IFromListOwner) {
            checkUniqueTableAliases(node)
        }

        when (node) {
            is SelectStatement -> validateSelect(typeSystemContext, node)
            is CreateTempTableStatement -> checkTempTableNameUnique(node.tempTableName.value, node.position)
            is InsertValuesStatement -> {
                // The target must be a table or temp table, and the listed fields must be valid.
                // Then the counts must match, so three fields with two values fail.
                val view = getInsertTargetView(node.name, node.position)
                // Every field is paired with the statement's position, so field errors point at
                // the whole statement.
                checkDmlFields(view, node.fields.map { it to node.position }, isInsert = true)
                if (node.values.size != node.fields.size) {
                    throw TreeSqlValidationException(node.position, messages.values_count_not_equals_to_being_inserted_fields_count())
                }
            }
            is InsertSelectStatement -> {
                val view = getInsertTargetView(node.name, node.position)
                checkDmlFields(view, node.fields.map { it to node.position }, isInsert = true)
                // Only the first union part's select list is compared with the field list.
                // Agreement between union parts is enforced by validateSelectList, not here.
                if (node.select.unionParts.first().selectList.size != node.fields.size) {
                    throw TreeSqlValidationException(
                        node.position,
                        messages.fields_count_in_select_query_not_equals_to_being_inserted_fields_count()
                    )
                }
            }
            is UpdateStatement -> validateUpdate(node)
            is DeleteStatement -> validateDelete(node)
            is FunctionExpression -> validateFunction(typeSystemContext, node)
            is CompareExpression -> validateCompare(typeSystemContext, node)
            is BetweenExpression -> validateBetween(typeSystemContext, node)
            is UnaryAggregateExpression -> validateAggregate(node)
            is RefsExpression -> validateRefs(node)
            is LikeExpression -> validateLike(node)
            is ParameterExpression -> validateParameter(node)
            is FieldExpression -> fieldLinker.getLinkedField(typeSystemContext, node)
        }
    }

    /**
     * Select lists of all union parts must be of the same size, and the column aliases, which are
     * taken from the first part, must be unique.
     */
    override fun validateSelectList(typeSystemContext: ITypeSystemContext, node: SelectStatement) {
        node.checkUnionPartsAligned()

        // Only ExpressionSelectListItem entries with an alias take part. The error is raised at
        // the second item of the first alias found twice.
        node.unionParts.first().selectList
            .asSequence()
            .filterIsInstance<ExpressionSelectListItem>()
            .filter { it.alias != null }
            .groupBy { it.alias!! }
            .values
            .firstOrNull { it.size > 1 }
            ?.let { throw TreeSqlValidationException(it[1].position, messages.duplicated_select_item_alias(it[1].alias!!.namePlain)) }
    }

    // region declarative checks

    /**
     * Checks the expressions held by properties whose metadata names the allowed type natures or a
     * validator of values (see [NODE_PROPERTIES_WITH_DECLARATIVE_VALIDATION]).
     */
    private fun validateDeclarativeProperties(typeSystemContext: ITypeSystemContext, node: IQueryNode) {
        // Nodes whose description has no declaratively checked property return at once.
        val properties = NODE_PROPERTIES_WITH_DECLARATIVE_VALIDATION[node.description] ?: return
        for (property in properties) {
            // This cast cannot fail, because the map keeps only properties with this metadata
            // type.
            val metadata = property.expressionMetadata as ValuePropertyMetadata
            for (expression in getPropertyExpressions(node, property)) {
                // The nature check runs before the value check, so a wrong type is reported before
                // a bad value.
                metadata.typeNatures?.let { checkTypeNatures(typeSystemContext, expression, it) }
                // The factory is called once per expression and gets that expression's position
                // and the current language.
                metadata.validatorFactory?.let { factory ->
                    validateValue(expression, factory(expression.position, langAlias), property.name)
                }
            }
        }
    }

    /**
     * A single-node property yields zero or one expression, and a list property yields its
     * expression items. Any other property kind yields nothing, and nodes that are not expressions
     * are skipped.
     */
    private fun getPropertyExpressions(node: IQueryNode, property: IQueryNodeProperty): List<IExpression> =
        when (property.kind) {
            PropertyKind.Node -> listOfNotNull(node.getValueNode(property) as? IExpression)
            PropertyKind.Nodes -> node.getValueNodes(property).filterIsInstance<IExpression>()
            else -> emptyList()
        }

    /**
     * Unknown types pass. The error names the first type outside [typeNatures]; a value that is
     * a constant or a parameter is named in the message as well.
     */
    private fun checkTypeNatures(
        typeSystemContext: ITypeSystemContext,
        expression: IExpression,
        typeNatures: Set<PrimitiveTypeNature>
    ) {
        val typeMap = typeSystemContext.typeMap
        // The resulting domain may hold several types, and each one is tested against the natures
        // in order.
        val type = typeCalculator.getExpressionType(typeSystemContext, expression)
        // hasNature lets the unknown type through, so only a known type outside the natures, or a
        // non-primitive type, fails.
        val invalidType = type.types.firstOrNull { !it.hasNature(typeMap, typeNatures) } ?: return

        val expected = typeNaturesToMessage(typeMap, langAlias, typeNatures)
        val typeName = invalidType.getName(langAlias)
        val hint = getValueHint(expression)
        // Null does not count here. For example, {Number, null} is not compound, while {Number,
        // String} is.
        val isCompound = type.significantTypes(typeMap).size > 1
        // One of four messages is chosen by whether the type is compound and whether a hint
        // exists. Only the plain single-type case with no hint leaves out the offending type's
        // name.
        val message = when {
            isCompound && hint != null -> messages.invalid_not_compound_type_with_hint(typeName, hint, expected)
            isCompound -> messages.invalid_not_compound_type(typeName, expected)
            hint != null -> messages.invalid_type_with_hint(typeName, hint, expected)
            else -> messages.expression_with_not_compound_type_expected(expected)
        }
        throw TreeSqlValidationException(expression.position, message)
    }

    /**
     * A constant is shown by its toString, and a parameter by its name with a leading "&". Other
     * expressions give no hint.
     */
    private fun getValueHint(expression: IExpression): String? = when (expression) {
        is ConstantExpression -> expression.value.toString()
        is ParameterExpression -> "&" + expression.name.namePlain
        else -> null
    }

    /**
     * A constant is checked at once, a parameter (or an expression computed from parameters) when
     * its value is bound; any other expression is an error, since only a constant value can be
     * checked.
     */
    private fun validateValue(expression: IExpression, validator: SingleValueValidator, propertyName: String) {
        // A parameter's value is unknown here, so the parameter is bound with the validator and
        // the check runs when a value arrives.
        when (expression) {
            is ConstantExpression -> validator.validate(expression.value)
            is ParameterExpression -> valueValidatorBindingContainer.bind(validator, expression.deepCopy())
            else -> when (val result = constComputer.compute(expression, considerContext = false)) {
                is ComputationResult.Computed -> validator.validate(result.result)
                // The expression depends on parameters that are not yet known, so it is bound like
                // a parameter and checked once they are.
                ComputationResult.NeedParameters -> valueValidatorBindingContainer.bind(validator, expression.deepCopy())
                // The message names the property that required a constant.
                ComputationResult.CanNotBeComputed ->
                    throw TreeSqlValidationException(expression.position, messages.const_expression_expected(propertyName))
            }
        }
    }

    // endregion

    // region queries

    private fun validateSelect(typeSystemContext: ITypeSystemContext, node: SelectStatement) {
        // Alignment of union parts and uniqueness of select aliases come first, so the later
        // checks can rely on the first part's select list.
        validateSelectList(typeSystemContext, node)

        val firstPart = node.unionParts.first()
        // INTO anywhere after the first union part is reported at that part.
        node.unionParts.asSequence().drop(1).firstOrNull { it.into != null }?.let {
            throw TreeSqlValidationException(it.position, messages.created_temp_table_name_allowed_only_in_first_union_part())
        }

        if (node.isTempTableCreation) {
            // Only a statement of its own may create a temp table, not a subquery
            if (node.parent !== FakeNode && node.parent !is Batch) {
                throw TreeSqlValidationException(node.position, messages.temp_tables_creation_in_subqueries_not_allowed())
            }
            // Without a row limit the order of the rows put into a table means nothing
            val isLimited = node.fetch != null || node.unionParts.size == 1 && firstPart.top != null
            // In isLimited, && binds tighter than ||, so FETCH alone or a single part with TOP
            // counts as limited. For example, two union parts with TOP in the first and no FETCH
            // are not limited, so ORDER BY is rejected.
            if (node.orderBy.isNotEmpty() && !isLimited) {
                throw TreeSqlValidationException(
                    node.orderBy.first().position,
                    messages.order_by_while_temp_table_creation_allowed_only_for_limited_queries()
                )
            }
            // The name and position are taken from the first union part, since that is the only
            // part allowed to hold INTO.
            checkTempTableNameUnique(firstPart.into!!.value, firstPart.position)
        } else if (node.indexBy.isNotEmpty()) {
            // INDEX BY is only meaningful for a created temp table, and the error points at its
            // first item.
            throw TreeSqlValidationException(node.indexBy.first().position, messages.index_by_allowed_only_while_temp_table_creation())
        }

        // FETCH and TOP exclude each other. The first union part that has TOP is reported, at the
        // TOP clause.
        if (node.fetch != null) {
            node.unionParts.firstOrNull { it.top != null }?.let {
                throw TreeSqlValidationException(it.top!!.position, messages.top_not_allowed_in_queries_with_fetch())
            }
        }

        // A column alias or column number is always accepted. Any other item is rejected if it is
        // a constant, if there is a union, or under DISTINCT if it does not equal a select list
        // expression. For example, SELECT DISTINCT a ... ORDER BY b fails.
        for (item in node.orderBy) {
            val expression = item.expression
            if (expression.isColumnReference()) {
                continue
            }
            if (expression is ConstantExpression) {
                throw TreeSqlValidationException(expression.position, messages.no_consts_allowed_in_order_by())
            }
            if (node.unionParts.size > 1) {
                throw TreeSqlValidationException(expression.position, messages.order_by_expressions_not_allowed_with_unions())
            }
            // With DISTINCT the rows can only be ordered by what they consist of
            if (firstPart.distinct && firstPart.selectList.none { (it as? ExpressionSelectListItem)?.expression == expression }) {
                throw TreeSqlValidationException(expression.position, messages.order_by_expressions_not_allowed_with_distinct())
            }
        }

        // Like ORDER BY under a union, INDEX BY accepts only column aliases and column numbers,
        // and the first other item is reported.
        node.indexBy.firstOrNull { !it.isColumnReference() }?.let {
            throw TreeSqlValidationException(it.position, messages.no_expressions_allowed_in_index_by())
        }
    }

    private fun IExpression.isColumnReference() = this is ColumnAliasExpression || this is ColumnNumberExpression

    /**
     * A created temp table must not take the name of an existing view. With the check disabled a
     * temp table may hide a base view, but not another temp table.
     */
    private fun checkTempTableNameUnique(name: LongName, position: TextPosition?) {
        val existing = viewProvider.findView(null, name)
            .filter { !disableTempTableNameUniqueCheck || it is ITempTableView }
        if (existing.isNotEmpty()) {
            throw TreeSqlValidationException(position, messages.table_already_exists(name))
        }
    }

    // endregion

    // region DML

    private fun getInsertTargetView(name: LongName, position: TextPosition?): INamedView {
        val view = viewProvider.getNamedView(langAlias, namespaceContext, ownerName, name, position)
        if (!view.isWritableTable()) {
            throw TreeSqlValidationException(position, messages.insert_target_view_should_be_table(name))
        }
        return view
    }

    /**
     * A virtual view is rejected even if it also implements ITableView.
     */
    private fun INamedView.isWritableTable() = this !is IVirtualView && (this is ITableView || this is ITempTableView)

    private fun validateUpdate(node: UpdateStatement) {
        // If the statement names no table, the name is taken from the aliased FROM item, so
        // messages use the real table name.
        val (name, view) = getTargetView(node.name, node.alias, node, node.position)
        if (!view.isWritableTable()) {
            throw TreeSqlValidationException(node.position, messages.update_target_view_should_be_table(name))
        }
        // With joins, a base table without key fields is rejected. Temp tables are not checked for
        // key fields here.
        if (node.hasJoins() && view is ITableView && view.keyFields.isEmpty()) {
            throw TreeSqlValidationException(node.position, messages.update_target_view_need_key_fields_to_use_joins(name))
        }
        // An UPDATE with no assignments is an error before any field is looked up.
        if (node.fieldValues.isEmpty()) {
            throw TreeSqlValidationException(node.position, messages.empty_update_fields_list())
        }
        // Unlike INSERT, each field carries its own assignment's position.
        checkDmlFields(view, node.fieldValues.map { it.field to it.position }, isInsert = false)
    }

    private fun validateDelete(node: DeleteStatement) {
        val (name, view) = getTargetView(node.name, node.alias, node, node.position)
        if (!view.isWritableTable()) {
            throw TreeSqlValidationException(node.position, messages.delete_target_view_should_be_table(name))
        }
        if (node.hasJoins() && view is ITableView && view.keyFields.isEmpty()) {
            throw TreeSqlValidationException(node.position, messages.delete_target_view_need_key_fields_to_use_joins(name))
        }
    }

    /**
     * take(2) stops the walk after the second leaf item, and more than one leaf item means the
     * FROM list has joins.
     */
    private fun IFromListOwner.hasJoins() = fromList.leafFromListSequence().take(2).count() > 1

    /**
     * The target of UPDATE or DELETE: the named table or, once aligned, the FROM item with the
     * alias.
     */
    private fun getTargetView(
        name: LongName?,
        alias: ShortName?,
        node: IFromListOwner,
        position: TextPosition?
    ): Pair<LongName, INamedView> {
        // With no name, an alias is required, and checkNotNull throws IllegalStateException if it
        // is missing. The name is that of the table behind the aliased FROM item.
        val targetName = name ?: getTargetTable(node.fromList, checkNotNull(alias), position).name
        return targetName to viewProvider.getNamedView(langAlias, namespaceContext, ownerName, targetName, position)
    }

    /**
     * Each field of an INSERT or UPDATE list must be an ordinary field of the target, listed once.
     */
    private fun checkDmlFields(view: INamedView, fields: List<Pair<ShortName, TextPosition?>>, isInsert: Boolean) {
        // Duplicates are detected by the resolved field, not by the written name, so two names
        // that find the same field also count as a repeat.
        val seen = HashSet<IField>()
        for ((name, position) in fields) {
            // Only the first match is used. The checks then run in order: not found, listed twice,
            // not an ordinary field.
            val field = view.findField(name).firstOrNull()
                ?: throw TreeSqlValidationException(
                    position,
                    if (isInsert) messages.being_inserted_field_not_found(name.namePlain)
                    else messages.being_updated_field_not_found(name.namePlain)
                )
            if (!seen.add(field)) {
                throw TreeSqlValidationException(
                    position,
                    if (isInsert) messages.duplicate_field_in_insert_fields_list(name.namePlain)
                    else messages.duplicate_field_in_update_fields_list(name.namePlain)
                )
            }
            // Expression fields and multiple fields have no single stored value to write, so both
            // are refused.
            if (field is IExpressionField || field is IMultipleField) {
                throw TreeSqlValidationException(
                    position,
                    if (isInsert) messages.only_regular_fields_should_be_used_in_insert_fields_list(name.namePlain)
                    else messages.only_regular_fields_should_be_used_in_update_fields_list(name.namePlain)
                )
            }
        }
    }

    // endregion

    // region expressions

    /**
     * The arguments must fit a signature of the function, with constants where it requires them.
     * The function's own restrictions are checked when its type is calculated.
     */
    private fun validateFunction(typeSystemContext: ITypeSystemContext, node: FunctionExpression) {
        // The function is resolved from the registry for this node, and FunctionSignatureValidator
        // matches the arguments against its signatures.
        val function = functionRegistry.getFunction(namespaceContext, langAlias, node)
        FunctionSignatureValidator(langAlias, typeCalculator, constComputer, typeSystemContext, function, node).validate()
    }

    /** Only the ordering comparisons need comparable operands; equality works for any types. */
    private fun validateCompare(typeSystemContext: ITypeSystemContext, node: CompareExpression) {
        // The flag turns off every comparison type check, and equality and inequality never need
        // one.
        if (disableTypeValidationOnCompare || node.operator == CompareOperator.EQ || node.operator == CompareOperator.NOT_EQ) {
            return
        }
        val typeMap = typeSystemContext.typeMap
        val firstTypes = getSignificantTypes(typeSystemContext, node.first)
        val secondTypes = getSignificantTypes(typeSystemContext, node.second)
        // Any operand with more than one non-null type fails before the single types are compared.
        checkNotCompound(node, firstTypes, secondTypes)
        val first = firstTypes.singleOrNull()
        val second = secondTypes.singleOrNull()
        // The check applies only when both sides have exactly one non-null type. For example,
        // Number vs String fails, Number vs unknown passes, and an operand that is only null has
        // an empty set and passes.
        if (first != null && second != null && first != second && first != typeMap.unknown && second != typeMap.unknown) {
            throw TreeSqlValidationException(node.position, messages.compare_different_value_types_not_supported())
        }
    }

    private fun validateBetween(typeSystemContext: ITypeSystemContext, node: BetweenExpression) {
        if (disableTypeValidationOnCompare) {
            return
        }
        // BETWEEN gets only the compound check, and its three operands are not required to share a
        // type.
        checkNotCompound(
            node,
            getSignificantTypes(typeSystemContext, node.check),
            getSignificantTypes(typeSystemContext, node.first),
            getSignificantTypes(typeSystemContext, node.second)
        )
    }

    /**
     * The operand sets are expected to be significant types, without null.
     */
    private fun checkNotCompound(node: IExpression, vararg operandTypes: Set<TypeMirror>) {
        if (operandTypes.any { it.size > 1 }) {
            throw TreeSqlValidationException(node.position, messages.compare_compound_types_not_supported())
        }
    }

    /**
     * No aggregate or subquery may be nested in an aggregate. DISTINCT and the operand types are
     * checked when the type of the aggregate is calculated.
     */
    private fun validateAggregate(node: UnaryAggregateExpression) {
        // A nested subquery is reported at the aggregate, while a nested aggregate is reported at
        // its own position.
        for (subNode in node.operand.nodeSequence()) {
            if (subNode is SelectStatement) {
                throw TreeSqlValidationException(node.position, messages.subqueries_not_allowed_in_aggregate_functions())
            }
            if (subNode is IExpression && subNode.isGroup()) {
                throw TreeSqlValidationException(subNode.position, messages.nested_aggregate_functions_not_allowed())
            }
        }
    }

    private fun validateRefs(node: RefsExpression) {
        // The view named after REFS must be a reference view, and any other kind of view is an
        // error.
        val view = viewProvider.getNamedView(langAlias, namespaceContext, ownerName, node.tableName, node.position)
        if (view !is IReferenceView) {
            throw TreeSqlValidationException(node.position, messages.only_object_views_can_be_used_in_refs_expression(node.tableName))
        }
    }

    /**
     * The escape value is a single character that is not half of a surrogate pair; a constant
     * pattern with a constant escape must parse.
     */
    private fun validateLike(node: LikeExpression) {
        // A LIKE without ESCAPE needs no check.
        val escape = node.escape ?: return
        val escapeTerm = QueryTerms.ESCAPE.inLang(langAlias)
        // The escape term in the query's language also serves as the property name in the
        // const-expected message.
        validateValue(escape, EscapeValueValidator(escape.position ?: node.position, escapeTerm), escapeTerm)

        val pattern = node.pattern
        val escapeValue = (escape as? ConstantExpression)?.value
        // The pattern is parsed only when both the pattern and the escape are string constants.
        // The parse result is unused, and only a failure matters here.
        if (pattern is ConstantExpression && pattern.value is String && escapeValue is String) {
            LikePatternParser.parse(langAlias, pattern.position ?: node.position, pattern.value as String, escapeValue)
        }
    }

    /**
     * A list parameter is allowed only as an item of an IN list, and a parameter holding the rows of
     * a data source only in FROM.
     */
    private fun validateParameter(node: ParameterExpression) {
        // A derivative parameter that is not registered fails through check with
        // IllegalStateException, not a validation error. A registered one gets no further check.
        if (node.derivative) {
            check(node.name in derivativeParameterContainer.parameters) { "Derivative parameter ${node.name} is not registered" }
            return
        }
        // While parameter types are being deduced, values are not known, so nothing more is
        // checked.
        if (parameterTypeDeduceMode) {
            return
        }
        // A list parameter must be a direct item of an IN list and not the value being tested. For
        // example, x IN (&list) passes, while &list IN (1, 2) and &list + 1 fail.
        when (val parameter = parameterValues.getParameter(node.name, node.position)) {
            is TreeSqlParameter.ListValue -> {
                val parent = node.parent
                if (parent !is InListExpression || parent.check === node) {
                    throw TreeSqlValidationException(
                        node.position,
                        messages.list_parameter_can_not_be_used_in_expression(node.name.namePlain)
                    )
                }
            }
            is TreeSqlParameter.SingleValue -> if (parameter.value is ValueBasedSourceDescription) {
                // A parameter whose single value describes a value-based source may not be used as
                // an expression.
                throw TreeSqlValidationException(
                    node.position,
                    messages.value_based_source_can_not_be_used_in_expression(node.name.namePlain)
                )
            }
            is TreeSqlParameter.TypeOnly -> {}
        }
    }

    // endregion

    private fun getSignificantTypes(typeSystemContext: ITypeSystemContext, expression: IExpression): Set<TypeMirror> =
        typeCalculator.getExpressionType(typeSystemContext, expression).significantTypes(typeSystemContext.typeMap)

    /** The types other than null. */
    private fun TypeMirrorDomain.significantTypes(typeMap: PrimitiveTypeMap): Set<TypeMirror> = typeSet - typeMap.null_

    /** Unknown types fit any natures. */
    private fun TypeMirror.hasNature(typeMap: PrimitiveTypeMap, natures: Set<PrimitiveTypeNature>) =
        this == typeMap.unknown || this is PrimitiveTypeMirror && nature in natures

    /**
     * Checks the value of ESCAPE, at once for a constant or when a parameter is bound.
     */
    private data class EscapeValueValidator(private val position: TextPosition?, private val escapeTerm: String) :
        SingleValueValidator {
        /**
         * The value must be a String of length one. For example, "\\" passes, while "ab", "" and
         * null fail.
         */
        override fun validate(value: Any?) {
            if (value !is String || value.length != 1) {
                throw TreeSqlValidationException(position, messages.single_char_string_expected_as_escape_value(escapeTerm))
            }
            // A lone surrogate unit is only half of a character outside the Basic Multilingual
            // Plane.
            if (Character.isSurrogate(value[0])) {
                throw TreeSqlValidationException(position, messages.surrogate_pair_parts_not_allowed_as_escape_value(escapeTerm))
            }
        }
    }
}
