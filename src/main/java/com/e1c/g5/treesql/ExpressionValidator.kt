/*
 * Checks TreeSQL expression text against a list of from items. It parses the text and makes the
 * expression the only select item of a synthetic SELECT over deep copies of those items. That
 * statement then goes through the facility's initial transformer, AST validator and type
 * calculator. The facility is built once in init and reused by every validate call, while each
 * call creates its own parser and Context. A successful call returns a detached copy of the
 * analysed expression with its type domain, and a TreeSqlException becomes an Error result that
 * carries the raw message.
 */
package com.e1c.g5.treesql

import com.e1c.g5.datalayer.mapping.NameBasedDbTypeRegistry
import com.e1c.g5.datalayer.misc.OwnerContext
import com.e1c.g5.datalayer.misc.TreeSqlException
import com.e1c.g5.datalayer.misc.createDefaultCollator
import com.e1c.g5.datalayer.typemirrors.BaseValueConverter
import com.e1c.g5.datalayer.typemirrors.g5.TypeDomainUtils
import com.e1c.g5.datalayer.typemirrors.spi.ITypeMirrorRegistry
import com.e1c.g5.datalayer.types.TypeDomain
import com.e1c.g5.datalayer.types.misc.ns.UserNamespaceContext
import com.e1c.g5.datalayer.views.IViewProvider
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.misc.deepCopy
import com.e1c.g5.treesql.ast.nodeSequence
import com.e1c.g5.treesql.ast.statements.ExpressionSelectListItem
import com.e1c.g5.treesql.ast.statements.IFromListItem
import com.e1c.g5.treesql.ast.statements.RestrictionMode
import com.e1c.g5.treesql.ast.statements.SelectStatement
import com.e1c.g5.treesql.ast.statements.UnionPart
import com.e1c.g5.treesql.ast.statements.UnionType
import com.e1c.g5.treesql.ast.statements.leafFromListSequence
import com.e1c.g5.treesql.customsource.FakeExternalConnectionsManagerBase
import com.e1c.g5.treesql.g5rt.text.g5RtTextGeneratorFactory
import com.e1c.g5.treesql.internal.lang.schema.FieldExpressionProvider
import com.e1c.g5.treesql.lang.TreeSqlDomainFacility
import com.e1c.g5.treesql.lang.execution.AllAccess
import com.e1c.g5.treesql.lang.execution.createG5FunctionRegistry
import com.e1c.g5.treesql.lang.parameters.ParameterMetaContainer
import com.e1c.g5.treesql.parser.api.ITreeSqlParserFactory
import com.e1c.g5.treesql.virtualview.CompoundVirtualViewProcessingProvider
import com.e1c.g5rt.types.IG5Type
import com.e1c.g5rt.utils.common.LangAlias

import java.util.IdentityHashMap

import org.threeten.bp.DayOfWeek

/** Validates expression in context of given list of from items */
class ExpressionValidator(
    private val parserFactory: ITreeSqlParserFactory,
    viewProvider: IViewProvider,
    private val typeMirrorRegistry: ITypeMirrorRegistry<IG5Type>,
    baseValueConverter: BaseValueConverter<IG5Type>,
    private val langAlias: LangAlias,
    beginOfWeek: DayOfWeek
) {
    private val namespaceContext = UserNamespaceContext
    /**
     * Nothing in this class assigns ownerContext, so it stays null and every parser is created
     * with a null owner name.
     */
    private var ownerContext: OwnerContext? = null

    private val facility: TreeSqlDomainFacility

    init {
        // the facility and its field expression provider share these instances
        val functionRegistry = createG5FunctionRegistry()
        val collator = createDefaultCollator()
        val virtualViewProcessingProvider = CompoundVirtualViewProcessingProvider(emptyList())
        // The unnamed arguments after forbidSelectAllFromNoSql depend on their exact position, so
        // Kotlin only accepts this call while those arguments stay in the constructor's parameter
        // order.
        facility = TreeSqlDomainFacility(
            collator = collator,
            langAlias = langAlias,
            namespaceContext = namespaceContext,
            ownerContext = ownerContext,
            supportEngineerMode = false,
            textGeneratorFactory = g5RtTextGeneratorFactory,
            typesMapping = null,
            dbTypeRegistry = NameBasedDbTypeRegistry(typeMirrorRegistry),
            typeMirrorRegistry = typeMirrorRegistry,
            externalConnectionsManager = FakeExternalConnectionsManagerBase,
            baseValueConverter = baseValueConverter,
            disableTypeValidationOnCompare = false,
            viewProvider = viewProvider,
            virtualViewProcessingProvider = virtualViewProcessingProvider,
            accessControl = null,
            fieldExpressionProvider = FieldExpressionProvider(
                collator = collator,
                langAlias = langAlias,
                supportEngineerMode = true,
                typesMapping = null,
                typeMirrorRegistry = typeMirrorRegistry,
                virtualViewProcessingProvider = virtualViewProcessingProvider,
                baseValueConverter = baseValueConverter,
                accessControl = AllAccess,
                functionRegistry = functionRegistry,
                parser = parserFactory.create(typeMirrorRegistry, namespaceContext, ownerContext?.ownerName, langAlias, suppressLogicalOrderByAndTop = false, canUseBooleanFields = false),
                textGeneratorFactory = g5RtTextGeneratorFactory,
                beginOfWeek = beginOfWeek,
                isV8 = false,
                allowUnknownType = false
            ),
            disableTempTableNameUniqueCheck = false,
            forbidSelectAllFromNoSql = false,
            functionRegistry,
            null,
            IdentityHashMap(),
            null,
            false,
            parameterTypeDeduceMode = true,
            allowUnknownType = false,
            beginOfWeek = beginOfWeek,
            isV8 = false
        )
    }

    /**
     * Only TreeSqlException is turned into an Error result. An IllegalArgumentException from the
     * alias check in validateInt, or any other exception, reaches the caller.
     */
    fun validate(expressionText: String, fromList: List<IFromListItem>): ValidationResult {
        return try {
            val (expression, typeDomain) = validateInt(expressionText, fromList)
            ValidationResult.Success(expression, typeDomain)
        } catch (e: TreeSqlException) {
            ValidationResult.Error(e.tryGetRawMessage())
        }
    }

    private fun validateInt(expressionText: String, fromList: List<IFromListItem>): Pair<IExpression, TypeDomain> {
        // Every leaf from item must already have an alias. Otherwise require throws before any
        // parsing is done.
        fromList.leafFromListSequence().forEach {
            require(it.alias != null) { "Named from list item alias should be filled" }
        }

        // The parser gets the same settings as the one given to the facility's field expression
        // provider.
        val parser = parserFactory.create(typeMirrorRegistry, namespaceContext, ownerContext?.ownerName, langAlias, suppressLogicalOrderByAndTop = false, canUseBooleanFields = false)
        val expression = parser.parseExpression(expressionText)

        // The result is a plain single-column select: no DISTINCT, TOP, WHERE, grouping or
        // ordering. The from items are deep copies, so transforming and validating the statement
        // cannot alter the caller's objects.
        val unionPart = UnionPart(
            restrictionMode = RestrictionMode.ALLOWED,
            distinct = false,
            top = null,
            selectList = mutableListOf(ExpressionSelectListItem(expression, alias = null)),
            into = null,
            fromList = fromList.map { it.deepCopy() }.toMutableList(),
            where = null,
            groupBy = mutableListOf(),
            having = null,
            orderBy = mutableListOf()
        )
        val statement = SelectStatement(
            unionParts = mutableListOf(unionPart),
            unionTypes = mutableListOf(UnionType.ALL),
            orderBy = mutableListOf(),
            offset = null,
            fetch = null,
            indexBy = mutableListOf()
        )
        // Context is created in the facility's scope, with no parameter values, fresh
        // sub-expression and derivative-parameter containers, and fake binding containers.
        val context = with(facility) { Context(
            statement = statement,
            parameterValues = ParameterMetaContainer(emptyArray()),
            externalSubExpressionsContainer = ExternalSubExpressionsContainer(),
            derivativeParameterContainer = DerivativeParameterContainer(),
            valueValidatorBindingContainer = FakeValueValidatorBindingContainer,
            parameterBoundContainer = FakeParameterCachingBoundContainer,
            usedReadRights = linkedSetOf(),
            attributeResolveParameters = linkedSetOf()
        ) }
        // The statement is transformed first, then validated, and only then are the expression
        // types computed.
        context.initialTransformer.transform(statement)
        context.astValidator.validate(statement)
        // Computes the type of every expression node in the statement, including those inside the
        // copied from items, before the select item's own type is read.
        statement.nodeSequence().filterIsInstance<IExpression>().forEach { e ->
            context.typeCalculator.getExpressionType(context.mainTypeSystemContext, e)
        }
        // The calls to single() and the cast rely on the statement still having exactly the one
        // union part and the one expression select item it was built with.
        val selectItem = statement.unionParts.single().selectList.single()
        val type = context.typeCalculator.getExpressionType(
            context.mainTypeSystemContext, (selectItem as ExpressionSelectListItem).expression
        )
        // The deep copy keeps the returned expression from sharing nodes with the statement that
        // is discarded here. The computed type is translated into a TypeDomain through the type
        // mirror registry.
        return selectItem.expression.deepCopy() to TypeDomainUtils.translateTypeDomain(typeMirrorRegistry, type)
    }

    /**
     * This is the outcome of validate. Success holds the analysed expression and its type domain,
     * and Error holds the message from a TreeSqlException.
     */
    sealed class ValidationResult {
        class Success(val expression: IExpression, val typeDomain: TypeDomain): ValidationResult()
        class Error(val message: String): ValidationResult()
    }
}
