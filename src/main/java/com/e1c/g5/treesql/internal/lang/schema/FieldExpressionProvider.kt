/*
 * Turns the text of an expression field, or of a table field's default value, into a validated and
 * sealed expression tree. Results are cached per field and purpose, and callers get copies. Each
 * text is parsed and wrapped into a one-item SELECT from the field's own view. It then goes
 * through the initial transformer and AST validator of a freshly built facility and is unwrapped
 * again. topFields holds the chain of fields being prepared, so cycles can be reported. topPurpose
 * holds the purpose of the outermost call, and nested calls reuse it in their cache keys. Nesting
 * happens when a default expression's same-table field references are replaced by those fields'
 * own expressions; nested results for plain table fields are then cropped to the field's declared
 * descriptors by the top-level function.
 */
package com.e1c.g5.treesql.internal.lang.schema

import com.e1c.g5.datalayer.mapping.NameBasedDbTypeRegistry
import com.e1c.g5.datalayer.mapping.typemapping.ITypesMapping
import com.e1c.g5.datalayer.misc.DO_SLOW_CHECK
import com.e1c.g5.datalayer.misc.DetachedAttributeStore
import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.OwnerContext
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.misc.TreeSqlValidationException
import com.e1c.g5.datalayer.typemirrors.BaseValueConverter
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMap
import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.datalayer.typemirrors.g5.TypeDomainUtils
import com.e1c.g5.datalayer.typemirrors.spi.ITypeMirrorRegistry
import com.e1c.g5.datalayer.types.misc.ns.SystemNamespaceContext
import com.e1c.g5.datalayer.views.DefaultFieldValue
import com.e1c.g5.datalayer.views.IExpressionField
import com.e1c.g5.datalayer.views.IField
import com.e1c.g5.datalayer.views.INamedView
import com.e1c.g5.datalayer.views.ITableField
import com.e1c.g5.datalayer.views.IViewProvider
import com.e1c.g5.datalayer.views.getFullPresentation
import com.e1c.g5.datalayer.views.getTempTableParameterName
import com.e1c.g5.datalayer.views.impl.TempTableView
import com.e1c.g5.treesql.DerivativeParameterContainer
import com.e1c.g5.treesql.ExternalSubExpressionsContainer
import com.e1c.g5.treesql.FakeValueValidatorBindingContainer
import com.e1c.g5.treesql.IParameterCachingBoundContainer
import com.e1c.g5.treesql.ast.expressions.CaseExpression
import com.e1c.g5.treesql.ast.expressions.CastExpression
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.StructureExpression
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.ast.expressions.value.FieldExpression
import com.e1c.g5.treesql.ast.expressions.value.ParameterExpression
import com.e1c.g5.treesql.ast.misc.IResolvableNode
import com.e1c.g5.treesql.ast.nodeSequence
import com.e1c.g5.treesql.ast.lightNodeIterator
import com.e1c.g5.treesql.ast.sealDeep
import com.e1c.g5.treesql.ast.withoutParent
import com.e1c.g5.treesql.ast.statements.ExpressionSelectListItem
import com.e1c.g5.treesql.ast.statements.IFromListItem
import com.e1c.g5.treesql.ast.statements.NamedFromListItem
import com.e1c.g5.treesql.ast.statements.RestrictionMode
import com.e1c.g5.treesql.ast.statements.SelectStatement
import com.e1c.g5.treesql.ast.statements.UnionPart
import com.e1c.g5.treesql.ast.statements.UnionType
import com.e1c.g5.treesql.astprocessing.nodeIterator
import com.e1c.g5.treesql.customsource.FakeExternalConnectionsManagerBase
import com.e1c.g5.treesql.internal.lang.messages
import com.e1c.g5.treesql.internal.lang.functions.IFunctionRegistry
import com.e1c.g5.treesql.internal.lang.transformation.compound.MainTypeSystemContextWithoutMapping
import com.e1c.g5.treesql.internal.lang.transformation.context.linking.FieldLinker
import com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation.ITypeCalculator
import com.e1c.g5.treesql.lang.TreeSqlDomainFacility
import com.e1c.g5.treesql.lang.execution.IAccessControl
import com.e1c.g5.treesql.lang.functions.GetTypeFunctionExpression
import com.e1c.g5.treesql.lang.parameters.ParameterMetaContainer
import com.e1c.g5.treesql.parser.api.ITreeSqlParser
import com.e1c.g5.treesql.text.QueryStringBuilder
import com.e1c.g5.treesql.text.TextGenerator
import com.e1c.g5.treesql.virtualview.IVirtualViewProcessingProvider
import com.e1c.g5rt.types.IG5Type
import com.e1c.g5rt.utils.common.LangAlias
import java.text.Collator
import java.util.IdentityHashMap
import org.threeten.bp.DayOfWeek

/**
 * Provide expression for [IExpressionField].
 * It parses and validates expression text.
 */
internal class FieldExpressionProvider(
    private val collator: Collator,
    private val langAlias: LangAlias,
    private val supportEngineerMode: Boolean,
    private val typesMapping: ITypesMapping?,
    private val typeMirrorRegistry: ITypeMirrorRegistry<IG5Type>,
    private val virtualViewProcessingProvider: IVirtualViewProcessingProvider,
    private val baseValueConverter: BaseValueConverter<IG5Type>,
    private val accessControl: IAccessControl,
    private val functionRegistry: IFunctionRegistry,
    private val parser: ITreeSqlParser,
    private val textGeneratorFactory: (QueryStringBuilder) -> TextGenerator,
    private val beginOfWeek: DayOfWeek,
    private val isV8: Boolean,
    private val allowUnknownType: Boolean,
) : IFieldExpressionProvider {
    private val namespaceContext: SystemNamespaceContext = SystemNamespaceContext
    private var ownerContext: OwnerContext? = null
    /**
     * Stack of the fields being prepared, outermost first. prepareExpression pushes before parsing
     * and pops in its finally block, so the stack holds only the active recursion chain.
     */
    private val topFields = ArrayList<IField>()
    /**
     * Purpose of the outermost getExpression or getDefaultExpression call. It is non-null only
     * while such a call runs.
     */
    private var topPurpose: TopExpressionPurpose? = null
    /**
     * Holds the sealed trees from prepareExpression. Callers receive a deepCopyRaw copy, never the
     * cached tree itself.
     */
    private val expressions = DetachedAttributeStore<ExpressionKey, IExpression>()
    /**
     * Shared by type calculation and field linking across all preparations of this provider.
     */
    private val typeSystemContext = MainTypeSystemContextWithoutMapping(typeMirrorRegistry)

    /**
     * The cache key uses the outermost purpose, not always ExpressionField. When reached from a
     * default expression, the key is (field, DefaultExpression(set)), so that result is cached
     * apart from the standalone one.
     */
    override fun getExpression(
        viewProvider: IViewProvider,
        parameterBoundContainer: IParameterCachingBoundContainer,
        field: IExpressionField,
    ): IExpression {
        return executeWithTopPurpose(TopExpressionPurpose.ExpressionField) { purpose, isNested ->
            expressions
                .getOrPut(ExpressionKey(field, purpose)) {
                    prepareExpression(viewProvider, parameterBoundContainer, field, field.expressionText, isNested)
                }
                .deepCopyRaw(false) as IExpression
        }
    }

    override fun getDefaultExpression(
        viewProvider: IViewProvider,
        parameterBoundContainer: IParameterCachingBoundContainer,
        field: ITableField,
        fieldsWithTerminalValues: Set<ShortName>,
    ): IExpression {
        // A field whose value is already terminal must not be expanded into its default.
        if (field.name in fieldsWithTerminalValues) {
            throw IllegalArgumentException("field ${field.name} already has value")
        }
        val defaultExpression = field.defaultValue
        require(defaultExpression is DefaultFieldValue.Expression)
        // A nested call must belong to the same default-expression computation. The comparison is
        // by identity, so an equal but different set instance fails the check.
        val topPurpose = topPurpose
        check(
            topPurpose == null ||
                (
                    topPurpose is TopExpressionPurpose.DefaultExpression &&
                        topPurpose.fieldsWithTerminalValues === fieldsWithTerminalValues
                ),
        )

        // When nested, the block receives the outer DefaultExpression purpose, whose set is this
        // same instance because of the check above.
        return executeWithTopPurpose(TopExpressionPurpose.DefaultExpression(fieldsWithTerminalValues)) { purpose, isNested ->
            expressions
                .getOrPut(ExpressionKey(field, purpose)) {
                    prepareExpression(viewProvider, parameterBoundContainer, field, defaultExpression.text, isNested)
                }
                .deepCopyRaw(false) as IExpression
        }
    }

    /**
     * Sets topPurpose only on the outermost call and clears it in finally, so a failed preparation
     * leaves no stale purpose. For example, getDefaultExpression →
     * replaceFieldWithoutTerminalValue → getExpression: the inner call gets isNested true and the
     * outer DefaultExpression purpose.
     */
    private inline fun <T> executeWithTopPurpose(
        purpose: TopExpressionPurpose,
        block: (TopExpressionPurpose, Boolean) -> T,
    ): T {
        val isNested = topPurpose != null
        if (!isNested) {
            topPurpose = purpose
        }
        try {
            return block(topPurpose!!, isNested)
        } finally {
            if (!isNested) {
                topPurpose = null
            }
        }
    }

    private fun prepareExpression(
        viewProvider: IViewProvider,
        parameterBoundContainer: IParameterCachingBoundContainer,
        field: IField,
        expressionText: String,
        isNested: Boolean,
    ): IExpression {
        // The check is by identity. If the field is already in the chain, the message lists the
        // chain plus the repeated field, e.g. "A" -> "B" -> "A".
        if (topFields.firstOrNull { it === field } != null) {
            val names = (topFields + field).joinToString(" -> ") { '"' + it.getFullPresentation(langAlias) + '"' }
            throw TreeSqlValidationException(null, messages.cycle_in_expression_field(names))
        }

        topFields.add(field)
        try {
            var expression = parser.parseExpression(expressionText)
            if (expression is StructureExpression) {
                expression.setFieldExpression(true)
            }

            // Declare and bind parameters to statements
            val parameterContainer = ParameterMetaContainer()
            (field.view as? TempTableView)?.let { view ->
                if (view.parameterValues.isNotEmpty()) {
                    // Inside a temp table view, parameter names are rewritten with
                    // getTempTableParameterName and the view's values are attached. This lets the
                    // parameters resolve to that view's values.
                    expression.nodeSequence()
                        .filterIsInstance<ParameterExpression>()
                        .forEach { it.name = getTempTableParameterName(view.name, it.name) }

                    parameterContainer.attach(view.parameterValues)
                }
            }

            // Wrapping the expression as SELECT expr FROM <field's view> AS
            // FieldExpressionTableAlias lets its field references resolve against the field's own
            // view.
            val container = prepareExpressionContainer(
                (field.view as INamedView).name,
                FIELD_EXPRESSION_TABLE_ALIAS,
                expression,
            )

            // A new facility is built per preparation. It receives this provider and the current
            // ownerContext.
            val facility = createFacility(viewProvider)
            val context = facility.Context(
                container,
                parameterContainer,
                ExternalSubExpressionsContainer(),
                DerivativeParameterContainer(),
                FakeValueValidatorBindingContainer,
                parameterBoundContainer,
                mutableSetOf(),
                mutableSetOf(),
            )

            // The transformer runs before validation, so the validator sees the transformed tree.
            context.initialTransformer.transform(container)

            // Validate AST
            context.astValidator.validate(container)

            // The transformer may replace the expression node, so it is read back from the single
            // select item instead of reusing the parsed instance.
            expression = (container.unionParts.single().selectList.single() as ExpressionSelectListItem).expression
            // Check type of expression and current field

            if (field is IExpressionField) {
                // Only expression fields are checked against their declared type domain. Default
                // expressions of table fields skip this check.
                checkExpressionTypeConformsFieldType(context.typeCalculator, field, expression)
            }

            // This reads the property, i.e. the outermost purpose. Substitution therefore also
            // happens in nested preparations of a default-expression computation.
            if (topPurpose is TopExpressionPurpose.DefaultExpression) {
                expression = replaceFieldsWithoutTerminalValuesWithExpressions(
                    viewProvider,
                    parameterBoundContainer,
                    context.fieldLinker,
                    container.unionParts.single().fromList.single(),
                    expression,
                )
            }

            // A nested plain table field (a default reached through substitution) has not passed
            // the type check above. Its result is cropped to the field's declared descriptors
            // instead.
            if (isNested) {
                if (field !is IExpressionField) {
                    val fieldTypeDomain = TypeDomainUtils.translateTypeDomain(typeMirrorRegistry, field.typeDomain)
                    expression = cropExpressionDescriptorsToTypeDomain(
                        typeMirrorRegistry.typeMap,
                        expression,
                        context.typeCalculator.getExpressionType(typeSystemContext, expression),
                        fieldTypeDomain,
                        langAlias,
                    )
                }
            }

            expression.lightNodeIterator()
                .asSequence()
                .filterIsInstance<IResolvableNode>()
                .forEach { it.synthetic = true }

            // The tree is detached from the wrapping SELECT and sealed before getOrPut stores it.
            return expression.withoutParent().sealDeep()
        } finally {
            // Pops the entry pushed above, even on failure, so the stack stays balanced.
            topFields.removeAt(topFields.lastIndex)
        }
    }

    private fun createFacility(viewProvider: IViewProvider): TreeSqlDomainFacility {
        return TreeSqlDomainFacility(
            collator,
            langAlias,
            namespaceContext,
            ownerContext,
            supportEngineerMode,
            textGeneratorFactory,
            typesMapping,
            NameBasedDbTypeRegistry(typeMirrorRegistry),
            typeMirrorRegistry,
            FakeExternalConnectionsManagerBase,
            baseValueConverter,
            false,
            viewProvider,
            virtualViewProcessingProvider,
            accessControl,
            this,
            false,
            false,
            functionRegistry,
            null,
            IdentityHashMap(),
            null,
            false,
            false,
            allowUnknownType,
            beginOfWeek,
            isV8,
        )
    }

    /**
     * A bare field reference at the root is handled first, and its replacement is returned in
     * place of the whole expression. Otherwise each field node found by the iterator is swapped in
     * the tree, nodes without a replacement stay as they are, and the same expression object is
     * returned.
     */
    private fun replaceFieldsWithoutTerminalValuesWithExpressions(
        viewProvider: IViewProvider,
        parameterBoundContainer: IParameterCachingBoundContainer,
        fieldLinker: FieldLinker,
        fromListItem: IFromListItem,
        expression: IExpression,
    ): IExpression {
        // Outside a default-expression computation, nothing is substituted.
        val fieldsWithTerminalValues = (topPurpose as? TopExpressionPurpose.DefaultExpression)
            ?.fieldsWithTerminalValues
            ?: return expression
        (expression as? FieldExpression)
            ?.let {
                replaceFieldWithoutTerminalValue(
                    fieldLinker,
                    fromListItem,
                    fieldsWithTerminalValues,
                    viewProvider,
                    parameterBoundContainer,
                    it,
                )
            }?.let { return it }

        val iterator = expression.nodeIterator(false, false, true)
        while (iterator.hasNext()) {
            val fieldExpression = iterator.next() as? FieldExpression ?: continue
            val replacement = replaceFieldWithoutTerminalValue(
                fieldLinker,
                fromListItem,
                fieldsWithTerminalValues,
                viewProvider,
                parameterBoundContainer,
                fieldExpression,
            ) ?: continue
            iterator.replace(replacement)
        }

        return expression
    }

    private fun replaceFieldWithoutTerminalValue(
        fieldLinker: FieldLinker,
        fromListItem: IFromListItem,
        fieldsWithTerminalValues: Set<ShortName>,
        viewProvider: IViewProvider,
        parameterBoundContainer: IParameterCachingBoundContainer,
        fieldExpression: FieldExpression,
    ): IExpression? {
        val linkedField = fieldLinker.getLinkedField(typeSystemContext, fieldExpression)
        // Only references into the wrapping from item (the field's own view) whose field lacks a
        // terminal value are substituted. Example: with {A} terminal, a default referencing A and
        // B keeps A and replaces B.
        if (linkedField.table !== fromListItem || linkedField.field.name in fieldsWithTerminalValues) {
            return null
        }
        val field = linkedField.field
        // An expression field contributes its expression. A table field contributes its default
        // expression only if it has one; otherwise the reference stays.
        if (field is IExpressionField) {
            return getExpression(viewProvider, parameterBoundContainer, field)
        } else if (field is ITableField) {
            if (field.defaultValue !is DefaultFieldValue.Expression) {
                return null
            }
            return getDefaultExpression(viewProvider, parameterBoundContainer, field, fieldsWithTerminalValues)
        } else {
            return null
        }
    }

    /**
     * The check has two stages. Take a field declared as String whose expression yields String and
     * Number: the set difference is {Number}, so the first error names Number. If the types pass
     * but the expression's String descriptor is not included in the field's String descriptor, the
     * second error reports both descriptors.
     */
    private fun checkExpressionTypeConformsFieldType(
        typeCalculator: ITypeCalculator,
        field: IField,
        expression: IExpression,
    ) {
        val expressionType = typeCalculator.getExpressionType(typeSystemContext, expression)
        val fieldTypeDomain = TypeDomainUtils.translateTypeDomain(typeMirrorRegistry, field.typeDomain)
        val notDeclaredTypes = expressionType.typeSet - fieldTypeDomain.typeSet
        if (notDeclaredTypes.isNotEmpty()) {
            throw TreeSqlValidationException(
                null,
                messages.expression_field_contains_not_declared_types(
                    '"' + field.getFullPresentation(langAlias) + '"',
                    notDeclaredTypes.joinToString {
                        '"' + it.getName(langAlias).fullName + '"'
                    },
                ),
            )
        }

        for (descriptor in expressionType.descriptors) {
            // The `!!` relies on the set difference above being empty, so every expression nature
            // has a declared descriptor.
            val fieldDescriptor = fieldTypeDomain.typeDescriptor(descriptor.nature)!!
            if (!fieldDescriptor.includes(descriptor)) {
                val type = typeMirrorRegistry.typeMap[descriptor.nature]
                throw TreeSqlValidationException(
                    null,
                    messages.expression_field_type_qualifier_not_included_in_declared(
                        field.getFullPresentation(langAlias),
                        type.getName(langAlias).fullName,
                        descriptor.toShortDebugString(),
                        fieldDescriptor.toShortDebugString(),
                    ),
                )
            }
        }
    }

    private fun prepareExpressionContainer(
        view: LongName,
        tableAlias: ShortName,
        expression: IExpression,
    ): SelectStatement {
        // Builds a single union part that selects one item from one named source with ALLOWED
        // restriction mode. No filter, grouping or ordering is added.
        return SelectStatement(
            unionParts = arrayListOf(
                UnionPart(
                    restrictionMode = RestrictionMode.ALLOWED,
                    distinct = false,
                    top = null,
                    selectList = arrayListOf(ExpressionSelectListItem(expression, null)),
                    into = null,
                    fromList = arrayListOf(NamedFromListItem(tableView = view, alias = tableAlias, matchAliases = false)),
                    where = null,
                    groupBy = arrayListOf(),
                    having = null,
                    orderBy = arrayListOf(),
                ),
            ),
            unionTypes = arrayListOf(UnionType.DISTINCT),
            orderBy = arrayListOf(),
            offset = null,
            fetch = null,
            indexBy = arrayListOf(),
        )
    }

    /**
     * Equality combines the field's equals with the purpose's, so the same field gets separate
     * entries per purpose.
     */
    private data class ExpressionKey(val field: IField, val purpose: TopExpressionPurpose)
}

/**
 * Fixed alias for the wrapping from item. It is the same for every field.
 */
val FIELD_EXPRESSION_TABLE_ALIAS: ShortName = ShortName.unqualified("FieldExpressionTableAlias")


/**
 * Wraps the expression into a CASE over its type, casting each value whose present descriptor
 * does not include the required one.
 */
fun cropExpressionDescriptorsToTypeDomain(
    typeMap: PrimitiveTypeMap,
    expression: IExpression,
    presentTypeDomain: TypeMirrorDomain,
    requiredTypeDomain: TypeMirrorDomain,
    langAlias: LangAlias
): IExpression {
    // This runs only under DO_SLOW_CHECK: every present type must also be a required type.
    if (DO_SLOW_CHECK) {
        check(requiredTypeDomain.typeSet.containsAll(presentTypeDomain.typeSet)) { "" }
    }
    // Keeps the required descriptors whose present counterpart exists but does not include them.
    // Types missing from the present domain, or already included, need no cast.
    val typesWithDescriptors = requiredTypeDomain.descriptors.asSequence()
        .filter { descriptor ->
            val presentDescriptor = presentTypeDomain.typeDescriptor(descriptor.nature)
            presentDescriptor != null && !presentDescriptor.includes(descriptor)
        }
        .map { descriptor -> typeMap[descriptor.nature] to descriptor }
        .toList()
    if (typesWithDescriptors.none())
        return expression

    val alternatives = ArrayList<CaseExpression.Alternative>()
    // Adds one alternative per such type. When the value's type is that type, a copy of the
    // expression is cast to it with the required descriptor.
    for ((type, descriptor) in typesWithDescriptors) {
        alternatives += CaseExpression.Alternative(
            ConstantExpression.Description.type(type),
            CastExpression(expression.deepCopyRaw(true) as IExpression, type, descriptor)
        )
    }
    // If some present types need no cast, they fall through to ELSE with the original expression.
    // For present {String, Number} with only String cropped, this gives CASE TYPE(expr) WHEN
    // String THEN CAST(...) ELSE expr. If every present type has an alternative and there is only
    // one, the cast alone is returned without a CASE.
    val elseExpression = if (typesWithDescriptors.size < presentTypeDomain.typeSet.size) {
        expression.withoutParent()
    } else {
        alternatives.singleOrNull()?.let { return it.value.withoutParent() }
    }

    // The type test uses yet another copy, because the expression appears in several places of the
    // new tree.
    val getTypeOfExpression = GetTypeFunctionExpression(expression.deepCopyRaw(true) as IExpression, true, langAlias)
    return CaseExpression(getTypeOfExpression, alternatives, elseExpression).also {
        // If every present type is covered by an alternative, there is no ELSE, and the CASE is
        // marked as having an unreachable ELSE.
        if (elseExpression == null) {
            it.unreachableElse = true
        }
    }
}
