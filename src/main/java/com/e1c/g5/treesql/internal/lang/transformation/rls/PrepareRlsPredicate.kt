/*
 * Builds the row-level read predicate of one view as a standalone expression that a caller can
 * attach under its own table alias, or returns null when none applies. preparePredicateContainer
 * wraps the predicate in a select, which runs through the initial transformer and validator of a
 * new TreeSqlDomainFacility context carrying the access control's predicate arguments. The
 * expression is then redirected for table-part views, unlinked, marked synthetic, moved into the
 * rls parameter namespace, re-aliased and detached.
 */
package com.e1c.g5.treesql.internal.lang.transformation.rls

import com.e1c.g5.datalayer.mapping.NameBasedDbTypeRegistry
import com.e1c.g5.datalayer.mapping.typemapping.ITypesMapping
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.typemirrors.BaseValueConverter
import com.e1c.g5.datalayer.typemirrors.spi.ITypeMirrorRegistry
import com.e1c.g5.datalayer.types.misc.ns.SystemNamespaceContext
import com.e1c.g5.datalayer.views.IMultipleFieldView
import com.e1c.g5.datalayer.views.INamedView
import com.e1c.g5.datalayer.views.ITableView
import com.e1c.g5.datalayer.views.ITempTableView
import com.e1c.g5.datalayer.views.IViewProvider
import com.e1c.g5.treesql.DerivativeParameterContainer
import com.e1c.g5.treesql.ExternalSubExpressionsContainer
import com.e1c.g5.treesql.FakeValueValidatorBindingContainer
import com.e1c.g5.treesql.ParameterCachingBoundContainer
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.value.FieldExpression
import com.e1c.g5.treesql.ast.expressions.value.ParameterExpression
import com.e1c.g5.treesql.ast.misc.IResolvableNode
import com.e1c.g5.treesql.ast.statements.NamedFromListItem
import com.e1c.g5.treesql.ast.lightNodeIterator
import com.e1c.g5.treesql.ast.nodeSequence
import com.e1c.g5.treesql.ast.withoutParent
import com.e1c.g5.treesql.customsource.FakeExternalConnectionsManagerBase
import com.e1c.g5.treesql.internal.lang.functions.IFunctionRegistry
import com.e1c.g5.treesql.internal.lang.schema.IFieldExpressionProvider
import com.e1c.g5.treesql.internal.lang.transformation.replaceTableAliases
import com.e1c.g5.treesql.internal.lang.transformation.preparePredicateContainer
import com.e1c.g5.treesql.internal.lang.transformation.context.TableAliasGenerator
import com.e1c.g5.treesql.lang.TreeSqlDomainFacility
import com.e1c.g5.treesql.lang.execution.IAccessControl
import com.e1c.g5.treesql.lang.parameters.ParameterMetaContainer
import com.e1c.g5.treesql.text.QueryStringBuilder
import com.e1c.g5.treesql.text.TextGenerator
import com.e1c.g5.treesql.virtualview.IVirtualViewProcessingProvider
import com.e1c.g5rt.types.IG5Type
import com.e1c.g5rt.utils.common.LangAlias
import java.text.Collator
import java.util.IdentityHashMap
import org.threeten.bp.DayOfWeek

/**
 * Namespace given to every parameter of a returned predicate, and such parameters must arrive with
 * an empty namespace.
 */
const val RLS_PARAMETER_NAMESPACE = "rls"

private val NAMESPACE_CONTEXT = SystemNamespaceContext

internal fun prepareRlsPredicate(
	collator: Collator,
	typesMapping: ITypesMapping?,
	accessControl: IAccessControl,
	viewProvider: IViewProvider,
	virtualViewProcessingProvider: IVirtualViewProcessingProvider,
	textGeneratorFactory: (QueryStringBuilder) -> TextGenerator,
	typeMirrorRegistry: ITypeMirrorRegistry<IG5Type>,
	baseValueConverter: BaseValueConverter<IG5Type>,
	functionRegistry: IFunctionRegistry,
	fieldExpressionProvider: IFieldExpressionProvider,
	langAlias: LangAlias,
	tableAliasGenerator: TableAliasGenerator,
	supportEngineerMode: Boolean,
	view: INamedView,
	alias: ShortName,
	beginOfWeek: DayOfWeek,
	isV8: Boolean,
): IExpression? {
	// A table part view is protected by the predicate of its owning table
	val tableOrTempView =
		if (view is IMultipleFieldView) view.owningMultipleField.view as INamedView else view
	// Temp tables never get a predicate, and null tells the caller that no row restriction
	// applies.
	if (tableOrTempView is ITempTableView || accessControl.hasReadPredicate(tableOrTempView.name).not()) {
		return null
	}
	val readPredicate = accessControl.getReadPredicate(tableOrTempView.name)
	val predicateExpression = readPredicate.expression.deepCopyRaw(true) as IExpression
	// The wrapper select provides a from item named by readPredicate.tableAlias, so the
	// predicate's field references have a table to resolve against.
	val rlsSelectStatement = preparePredicateContainer(
		tableOrTempView.getName(langAlias),
		readPredicate.tableAlias,
		predicateExpression
	)
	val generationFacility = TreeSqlDomainFacility(
		collator,
		langAlias,
		NAMESPACE_CONTEXT,
		null,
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
		fieldExpressionProvider,
		false,
		false,
		functionRegistry,
		null,
		IdentityHashMap(),
		null,
		false,
		false,
		false,
		beginOfWeek,
		isV8
	)
	// Argument values are converted by baseValueConverter and attached by name, so the context
	// below sees the values of the predicate's parameters.
	val predicateParameterValues = accessControl.getReadPredicateArguments()
		.map { it.key to baseValueConverter.toBase(it.value) }
		.toMap()
	val parameterContainer = ParameterMetaContainer()
	parameterContainer.attach(predicateParameterValues)
	val translationContext = generationFacility.Context(
		rlsSelectStatement,
		parameterContainer,
		ExternalSubExpressionsContainer(),
		DerivativeParameterContainer(),
		FakeValueValidatorBindingContainer,
		ParameterCachingBoundContainer(),
		linkedSetOf(),
		linkedSetOf()
	)
	// Transformation runs before validation, and the table-part step below depends on each
	// FieldExpression having its linkedField set by this point.
	translationContext.initialTransformer.transform(rlsSelectStatement)
	translationContext.astValidator.validate(rlsSelectStatement)

	if (view is IMultipleFieldView) {
		// single() throws unless the wrapper has exactly one union part with exactly one from
		// item, and the cast requires that item to be a NamedFromListItem.
		val singleFromListItem = rlsSelectStatement.unionParts.single().fromList.single() as NamedFromListItem
		for (node in rlsSelectStatement.lightNodeIterator()) {
			if (node is FieldExpression) {
				val linkedField = node.linkedField!!
				// Identity comparison limits the rewrite to fields of the wrapper's own from item,
				// and fields linked to any other from item stay as they are.
				if (linkedField.table === singleFromListItem) {
					// This is predicate for some field from table part, it must not use the table part
					// but the main table.

					// Check that it doesn't use the table part for real
					check((tableOrTempView as ITableView).keyFields.single().name == linkedField.field.name)

					// Use real field
					node.field = view.containerField.getName(langAlias)
				}
			}
		}
		// Use real table
		singleFromListItem.name = view.getName(langAlias)
	}

	// Only predicateExpression is edited and returned, so its links into the wrapper's from items
	// are cleared here and every resolvable node is flagged synthetic.
	predicateExpression.nodeSequence().forEach { node ->
		if (node is FieldExpression) {
			node.linkedField = null
		}
		if (node is IResolvableNode) {
			node.synthetic = true
		}
		if (node is ParameterExpression) {
			// check throws IllegalStateException if a parameter already has a namespace. For
			// example, a parameter whose plain name is user becomes the rls-qualified user through
			// ShortName.fromParts.
			check(node.name.namespace.isEmpty())
			node.name = ShortName.fromParts(RLS_PARAMETER_NAMESPACE, node.name.namePlain)
		}
	}
	// Swaps readPredicate.tableAlias for the caller's alias throughout the expression, with
	// tableAliasGenerator and langAlias handed to that helper.
	replaceTableAliases(tableAliasGenerator, langAlias, predicateExpression, readPredicate.tableAlias, alias)
	// Returned without its parent link to the wrapper select, which nothing keeps after this
	// function ends.
	return predicateExpression.withoutParent()
}
