package com.e1c.g5.treesql.internal.lang.transformation.initialtransforms

import com.e1c.g5.datalayer.mapping.IDbTypeRegistry
import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.OwnerContext
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.misc.TreeSqlValidationException
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMirror
import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.datalayer.typemirrors.UnknownTypeMirror
import com.e1c.g5.datalayer.typemirrors.g5.TypeDomainUtils
import com.e1c.g5.datalayer.typemirrors.spi.ITypeMirrorRegistry
import com.e1c.g5.datalayer.views.DefaultFieldValue
import com.e1c.g5.datalayer.views.IExpressionField
import com.e1c.g5.datalayer.views.IField
import com.e1c.g5.datalayer.views.IMultipleField
import com.e1c.g5.datalayer.views.INamedView
import com.e1c.g5.datalayer.views.ITableField
import com.e1c.g5.datalayer.views.ITableView
import com.e1c.g5.datalayer.views.IViewProvider
import com.e1c.g5.treesql.ComputationResult
import com.e1c.g5.treesql.DerivativeParameterContainer
import com.e1c.g5.treesql.IConstComputer
import com.e1c.g5.treesql.IParameterCachingBoundContainer
import com.e1c.g5.treesql.SingleValueTransformingDerivativeParameter
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.ast.expressions.value.FieldExpression
import com.e1c.g5.treesql.ast.expressions.value.ParameterExpression
import com.e1c.g5.treesql.ast.misc.deepCopy
import com.e1c.g5.treesql.ast.sealDeep
import com.e1c.g5.treesql.ast.statements.ExpressionInsertValue
import com.e1c.g5.treesql.ast.statements.ExpressionSelectListItem
import com.e1c.g5.treesql.ast.statements.IStatement
import com.e1c.g5.treesql.ast.statements.InsertSelectStatement
import com.e1c.g5.treesql.ast.statements.InsertValuesStatement
import com.e1c.g5.treesql.ast.statements.SetExpressionsFieldValue
import com.e1c.g5.treesql.ast.statements.UpdateStatement
import com.e1c.g5.treesql.ast.withPosition
import com.e1c.g5.treesql.astprocessing.nodeIterator
import com.e1c.g5.treesql.internal.lang.schema.FIELD_EXPRESSION_TABLE_ALIAS
import com.e1c.g5.treesql.internal.lang.schema.IFieldExpressionProvider
import com.e1c.g5.treesql.internal.lang.transformation.TransientValueTransformer
import com.e1c.g5.treesql.internal.lang.transformation.compound.ITypeSystemContext
import com.e1c.g5.treesql.internal.lang.transformation.context.linking.TableLinker
import com.e1c.g5.treesql.internal.lang.transformation.context.linking.getNamedView
import com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation.ITypeCalculator
import com.e1c.g5.treesql.internal.lang.messages
import com.e1c.g5.treesql.internal.lang.validation.TransientTypeValidator
import com.e1c.g5.treesql.internal.lang.validation.getTargetTable
import com.e1c.g5.treesql.internal.lang.validation.typeMirrorsToMessage
import com.e1c.g5rt.types.IG5Type
import com.e1c.g5rt.types.utils.INamespaceContext
import com.e1c.g5rt.utils.common.LangAlias

/**
 * Last step of the initial transformation of INSERT and UPDATE statements. It completes the values
 * written to the target table: fields an INSERT leaves out get their default values, and values that
 * may be types are checked not to put transient types into a persistent table. Subclasses add their
 * own checks after calling the base methods.
 */
internal open class DmlStatementPostTransformer(
    protected val langAlias: LangAlias,
    protected val namespaceContext: INamespaceContext,
    protected val ownerContext: OwnerContext?,
    protected val viewProvider: IViewProvider,
    protected val typeSystemContext: ITypeSystemContext,
    protected val fieldExpressionProvider: IFieldExpressionProvider,
    protected val tableLinker: TableLinker,
    protected val typeCalculator: ITypeCalculator,
    protected val typeMirrorRegistry: ITypeMirrorRegistry<IG5Type>,
    protected val parameterBoundContainer: IParameterCachingBoundContainer,
    protected val dbTypeRegistry: IDbTypeRegistry,
    protected val constComputer: IConstComputer,
    protected val derivativeParameterContainer: DerivativeParameterContainer,
    protected val parameterTypeDeduceMode: Boolean
) {
    /**
     * Built once, and shared by the checks on constants and by the derivative parameters, which
     * validate later when the parameters are bound.
     */
    private val transientTypeValidator = TransientTypeValidator(dbTypeRegistry, typeMirrorRegistry, langAlias)

    /**
     * Finds the target view of an INSERT or UPDATE and runs the matching method; other statements
     * are left as they are.
     */
    fun postTransform(statement: IStatement) {
        when (statement) {
            is InsertValuesStatement -> postTransformInsertValuesStatement(getInsertTargetView(statement.name, statement), statement)
            is InsertSelectStatement -> postTransformInsertSelect(getInsertTargetView(statement.name, statement), statement)
            is UpdateStatement -> postTransformUpdateStatement(getUpdateTargetView(statement), statement)
            else -> Unit
        }
    }

    open fun postTransformInsertValuesStatement(view: INamedView, statement: InsertValuesStatement) {
        // zip stops at the shorter list, so a field without a value, or a value without a field,
        // is not checked here.
        checkValueTypes(view, statement.fields.zip(statement.values.map { it.expression }))
        // Default values are added first, so the added values are checked like the given ones.
        addDefaultValues(view, statement.fields, listOf(statement.fields.indices.filter { it < statement.values.size }.associate {
            statement.fields[it] to statement.values[it].expression
        })) { field, values ->
            statement.fields.add(field)
            // VALUES has a single source of rows, so exactly one default value arrives per field.
            statement.values.add(ExpressionInsertValue(values.single()).withPosition(statement.position))
        }
        // Runs after the defaults are added, so fields that got a default count as given.
        checkNonNullableFieldsGiven(view, statement.fields, statement)

        // Runs over the added default values too. A value may be replaced by a parameter
        // expression, so it is assigned back.
        for (insertValue in statement.values) {
            insertValue.expression = addTransientTypeCheck(view, insertValue.expression)
        }
    }

    open fun postTransformInsertSelect(view: INamedView, statement: InsertSelectStatement) {
        val unionParts = statement.select.unionParts
        for (part in unionParts) {
            // Every select item must already be an expression item here; any other kind fails the
            // cast.
            checkValueTypes(view, statement.fields.zip(part.selectList.map { (it as ExpressionSelectListItem).expression }))
        }
        // Each union part gives rows of its own, so a default expression over other fields is
        // built once per part from that part's select items.
        val partValues = unionParts.map { part ->
            statement.fields.indices
                .filter { it < part.selectList.size }
                .associate { statement.fields[it] to (part.selectList[it] as ExpressionSelectListItem).expression }
        }
        // values holds one default per union part, in the order of unionParts, and is read by the
        // same index below.
        addDefaultValues(view, statement.fields, partValues) { field, values ->
            statement.fields.add(field)
            for ((index, part) in unionParts.withIndex()) {
                // Only the first union part names the result columns.
                val alias = if (index == 0) field else null
                part.selectList.add(ExpressionSelectListItem(values[index], alias).withPosition(part.position))
            }
        }
        checkNonNullableFieldsGiven(view, statement.fields, statement)

        for (part in unionParts) {
            for (item in part.selectList) {
                val selectItem = item as ExpressionSelectListItem
                selectItem.expression = addTransientTypeCheck(view, selectItem.expression)
            }
        }
    }

    open fun postTransformUpdateStatement(view: INamedView, statement: UpdateStatement) {
        // Only field values set from expressions are checked and wrapped; other kinds of field
        // value pass unchanged.
        checkValueTypes(view, statement.fieldValues.filterIsInstance<SetExpressionsFieldValue>().map { it.field to it.value })
        for (fieldValue in statement.fieldValues) {
            if (fieldValue is SetExpressionsFieldValue) {
                fieldValue.value = addTransientTypeCheck(view, fieldValue.value)
            }
        }
    }

    /**
     * Each given value may hold only types its field holds. NULL is left to the database, and an
     * unknown type on either side is not checked.
     */
    private fun checkValueTypes(view: INamedView, values: List<Pair<ShortName, IExpression>>) {
        for ((name, value) in values) {
            // A name that matches no field, or several, is not checked here.
            val field = view.findField(name).singleOrNull() ?: continue
            val fieldTypes = fieldType(field).typeSet
            if (fieldTypes.any { it is UnknownTypeMirror }) continue
            val incompatible = typeCalculator.getExpressionType(typeSystemContext, value).typeSet
                .filter { it !is UnknownTypeMirror && it != typeSystemContext.typeMap.null_ && it !in fieldTypes }
            if (incompatible.isNotEmpty()) {
                throw TreeSqlValidationException(
                    value.position,
                    messages.incompatible_types_for_field_value(name.namePlain, typeMirrorsToMessage(langAlias, incompatible))
                )
            }
        }
    }

    /**
     * An INSERT into a table must give a value to every stored field that cannot be NULL; fields
     * with default values have got them already. Temp table fields are nullable, apart from
     * identity fields, which number the rows themselves, so temp tables are not checked.
     */
    private fun checkNonNullableFieldsGiven(view: INamedView, givenFields: List<ShortName>, statement: IStatement) {
        if (view !is ITableView) return
        // Given names are resolved to the fields' own names, because the view's fields are
        // compared by those.
        val givenFieldNames = givenFields.flatMap { name -> view.findField(name).map { it.name } }.toSet()
        val missingFields = view.fields
            .filter { it !is IExpressionField && it !is IMultipleField && it.name !in givenFieldNames }
            .filter { !fieldType(it).isNullable && it.typeDomain.types.isNotEmpty() }
        if (missingFields.isNotEmpty()) {
            throw TreeSqlValidationException(
                statement.position,
                messages.no_values_provided_for_nonnullable_fields_without_default_value(
                    missingFields.joinToString(", ") { "\"${it.getName(langAlias).namePlain}\"" }
                )
            )
        }
    }

    /**
     * Field domains are translated through the registry so they can be compared with the
     * calculated types of expressions.
     */
    private fun fieldType(field: IField): TypeMirrorDomain = TypeDomainUtils.translateTypeDomain(typeMirrorRegistry, field.typeDomain)

    private fun getInsertTargetView(name: LongName, statement: IStatement): INamedView =
        viewProvider.getNamedView(langAlias, namespaceContext, ownerContext?.ownerName, name, statement.position)

    private fun getUpdateTargetView(statement: UpdateStatement): INamedView {
        // Alignment has moved a named target into the FROM list, so the target is found by alias.
        val alias = checkNotNull(statement.alias) { "UPDATE target must be aligned to an alias" }
        val table = getTargetTable(statement.fromList, alias, statement.position)
        // The target of an UPDATE must link to a named view; anything else fails the cast.
        return tableLinker.getView(typeSystemContext, table) as INamedView
    }

    /**
     * Adds a value for every stored field of [view] that [givenFields] leaves out and that has a
     * default value. [rows] holds, for each source of rows, the given value expressions by field
     * name; [addValue] receives the field and its default value for each source, in the same order.
     */
    private fun addDefaultValues(
        view: INamedView,
        givenFields: List<ShortName>,
        rows: List<Map<ShortName, IExpression>>,
        addValue: (ShortName, List<IExpression>) -> Unit
    ) {
        val givenFieldNames = givenFields.flatMap { name -> view.findField(name).map { it.name } }.toSet()
        val missingFields = view.fields.asSequence()
            .filterIsInstance<ITableField>()
            .filter { it !is IExpressionField && it !is IMultipleField }
            .filter { it.name !in givenFieldNames }
            .filter { it.defaultValue != null }
            .toList()
        // When no field needs a default, the row maps are never built.
        if (missingFields.isEmpty()) return

        // The given values by the fields' own names, so default expressions can refer to them.
        val rowsByFieldName = rows.map { row ->
            row.entries.associate { (name, value) -> (view.findField(name).singleOrNull()?.name ?: name) to value }
        }
        for (field in missingFields) {
            // One default value per source of rows, in the order of rows, as addValue expects.
            val values = rowsByFieldName.map { row -> getDefaultValue(view, field, givenFieldNames, row) }
            // The field is added under its name in langAlias, not under the name the view stores.
            addValue(field.getName(langAlias), values)
        }
    }

    private fun getDefaultValue(
        view: INamedView,
        field: ITableField,
        fieldsWithTerminalValues: Set<ShortName>,
        row: Map<ShortName, IExpression>
    ): IExpression = when (val defaultValue = field.defaultValue) {
        is DefaultFieldValue.Constant -> ConstantExpression.Description.arbitrary(defaultValue.value)
        is DefaultFieldValue.Expression -> {
            val expression = fieldExpressionProvider.getDefaultExpression(
                viewProvider, parameterBoundContainer, field, fieldsWithTerminalValues
            )
            replaceSameRowFields(view, expression, row)
        }
        // Only makes the when exhaustive: addDefaultValues passes only fields that have a default.
        null -> ConstantExpression.Description.nullConst()
    }

    /**
     * A default expression refers to the other fields of the row through
     * [FIELD_EXPRESSION_TABLE_ALIAS]. Fields with given values become copies of those values, other
     * fields become their constant defaults or NULL.
     */
    private fun replaceSameRowFields(view: INamedView, expression: IExpression, row: Map<ShortName, IExpression>): IExpression {
        fun replacement(node: FieldExpression): IExpression? {
            if (node.tableAlias != FIELD_EXPRESSION_TABLE_ALIAS) return null
            val field = view.findField(node.field).singleOrNull() ?: return null
            val value = row[field.name]
            return when {
                // A copy, because the given value stays in its own place in the statement and a
                // node is not put under two parents.
                value != null -> value.deepCopy().withPosition(node.position)
                // Only constant defaults are inlined. A field whose default is itself an
                // expression becomes NULL here rather than being expanded.
                field is ITableField && field.defaultValue is DefaultFieldValue.Constant ->
                    ConstantExpression.Description.arbitrary((field.defaultValue as DefaultFieldValue.Constant).value)
                else -> ConstantExpression.Description.nullConst()
            }
        }

        if (expression is FieldExpression) {
            // A default that is just a field reference is returned as its replacement; the caller
            // takes the returned expression.
            replacement(expression)?.let { return it }
        }
        val iterator = expression.nodeIterator(false, false, true)
        while (iterator.hasNext()) {
            val node = iterator.next() as? FieldExpression ?: continue
            replacement(node)?.let { iterator.replace(it) }
        }
        return expression
    }

    /**
     * A value that may be a type must not be a transient type. A constant is checked at once; a
     * value known only from parameters is checked when the parameters are bound, through a
     * derivative parameter.
     */
    private fun addTransientTypeCheck(view: INamedView, expression: IExpression): IExpression {
        val type = typeCalculator.getExpressionType(typeSystemContext, expression)
        // Only a value whose type may be a type can hold a transient type; all other values are
        // returned unchanged.
        if (type.types.none { it is PrimitiveTypeMirror.Type }) return expression

        return when (val computationResult = constComputer.compute(expression, false)) {
            is ComputationResult.Computed -> {
                transientTypeValidator.validate(computationResult.result, expression.position, view)
                expression
            }
            is ComputationResult.NeedParameters -> {
                // While parameter types are being deduced, no derivative parameter is registered
                // and the value stays as it is.
                if (parameterTypeDeduceMode) return expression
                // A sealed copy, so the parameter shares no nodes with the statement and later
                // transforms such as smart casts leave it alone.
                val value = expression.deepCopy(true).sealDeep()
                val parameter = SingleValueTransformingDerivativeParameter(
                    value,
                    TransientValueTransformer(transientTypeValidator, expression.position, view)
                )
                val name = derivativeParameterContainer.registerParameter(parameter)
                ParameterExpression(name, true).withPosition(expression.position).also {
                    // The parameter takes the type of the value it replaces, so the types worked
                    // out for the expressions above do not change.
                    it.typeDomain = type
                }
            }
            is ComputationResult.CanNotBeComputed -> expression
        }
    }
}
