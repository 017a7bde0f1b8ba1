/*
 * Builds the set of components that process one tree SQL statement, from one fixed group of
 * settings. TreeSqlDomainFacility holds the settings, registries and providers. Each process call
 * creates a fresh Context around one statement and its parameter containers and collecting sets,
 * then runs the caller's lambda with that Context as receiver. Context's init first constructs
 * linkers, validators, a type calculator, a constant computer and transformers, then wires up
 * their mutual references through init calls, because several of them depend on each other. The
 * facility's own values are shared by every context, while the alias generator, scope manager and
 * containers belong to a single context.
 */
package com.e1c.g5.treesql.lang

import com.e1c.g5.datalayer.mapping.IDbTypeRegistry
import com.e1c.g5.datalayer.mapping.typemapping.ITypesMapping
import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.OwnerContext
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.typemirrors.BaseValueConverter
import com.e1c.g5.datalayer.typemirrors.spi.ITypeMirrorRegistry
import com.e1c.g5.datalayer.views.IViewProvider
import com.e1c.g5.treesql.DerivativeParameterContainer
import com.e1c.g5.treesql.ExternalSubExpressionsContainer
import com.e1c.g5.treesql.FakeParameterCachingBoundContainer
import com.e1c.g5.treesql.FakeValueValidatorBindingContainer
import com.e1c.g5.treesql.IParameterCachingBoundContainer
import com.e1c.g5.treesql.IValueValidatorBindingContainer
import com.e1c.g5.treesql.ast.statements.IStatement
import com.e1c.g5.treesql.customsource.IExternalConnectionsManagerBase
import com.e1c.g5.treesql.customsource.IValueBasedSourceDataGetterFactory
import com.e1c.g5.treesql.customsource.IValueBasedSourceDescriptionGenerator
import com.e1c.g5.treesql.customsource.ValueBasedSourceDescription
import com.e1c.g5.treesql.internal.lang.computation.ConstComputer
import com.e1c.g5.treesql.internal.lang.functions.IFunctionRegistry
import com.e1c.g5.treesql.internal.lang.schema.IFieldExpressionProvider
import com.e1c.g5.treesql.internal.lang.transformation.AttributeResolver
import com.e1c.g5.treesql.internal.lang.transformation.ExpressionOptimizer
import com.e1c.g5.treesql.internal.lang.transformation.TablePredicateAppender
import com.e1c.g5.treesql.internal.lang.transformation.compound.ITypeSystemContext
import com.e1c.g5.treesql.internal.lang.transformation.compound.MainTypeSystemContext
import com.e1c.g5.treesql.internal.lang.transformation.compound.MainTypeSystemContextWithoutMapping
import com.e1c.g5.treesql.internal.lang.transformation.compound.TypeSystemContext
import com.e1c.g5.treesql.internal.lang.transformation.context.ReferenceViewJoins
import com.e1c.g5.treesql.internal.lang.transformation.context.ScopeManager
import com.e1c.g5.treesql.internal.lang.transformation.context.TableAliasGenerator
import com.e1c.g5.treesql.internal.lang.transformation.context.linking.FieldLinker
import com.e1c.g5.treesql.internal.lang.transformation.context.linking.TableLinker
import com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation.DomainExpressionTypeCalculator
import com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation.ITypeCalculator
import com.e1c.g5.treesql.internal.lang.transformation.initialtransforms.InitialTransformer
import com.e1c.g5.treesql.internal.lang.transformation.initialtransforms.SmartCastGenerator
import com.e1c.g5.treesql.internal.lang.transformation.initialtransforms.StatementAligner
import com.e1c.g5.treesql.internal.lang.transformation.initialtransforms.VirtualViewProcessor
import com.e1c.g5.treesql.internal.lang.transformation.rls.RlsPredicateAppender
import com.e1c.g5.treesql.internal.lang.validation.AstValidator
import com.e1c.g5.treesql.internal.lang.validation.QueryNodeValidator
import com.e1c.g5.treesql.lang.execution.AllAccess
import com.e1c.g5.treesql.lang.execution.IAccessControl
import com.e1c.g5.treesql.lang.execution.external.ExternalExpressionAnalyzer
import com.e1c.g5.treesql.lang.execution.external.ExternalExpressionWrapper
import com.e1c.g5.treesql.lang.execution.external.WrappedExternalExpressionValidator
import com.e1c.g5.treesql.lang.parameters.ParameterContainer
import com.e1c.g5.treesql.lang.parameters.ParameterMetaContainer
import com.e1c.g5.treesql.text.QueryStringBuilder
import com.e1c.g5.treesql.text.TextGenerator
import com.e1c.g5.treesql.virtualview.IVirtualViewProcessingProvider
import com.e1c.g5rt.types.IG5Type
import com.e1c.g5rt.types.utils.INamespaceContext
import com.e1c.g5rt.utils.common.LangAlias
import java.text.Collator
import java.util.IdentityHashMap
import org.threeten.bp.DayOfWeek

/**
 * Holds settings that stay the same across statements and hands them to every Context it creates.
 * The valueBasedSourceDescriptions map is an IdentityHashMap, so collections are matched by
 * instance rather than by equals, and the same map instance reaches the TableLinker of every
 * context. When accessControl is null, contexts fall back to AllAccess.
 */
class TreeSqlDomainFacility(
    private val collator: Collator,
    private val langAlias: LangAlias,
    private val namespaceContext: INamespaceContext,
    private val ownerContext: OwnerContext?,
    private val supportEngineerMode: Boolean,
    private val textGeneratorFactory: (QueryStringBuilder) -> TextGenerator,
    private val typesMapping: ITypesMapping?,
    private val dbTypeRegistry: IDbTypeRegistry,
    private val typeMirrorRegistry: ITypeMirrorRegistry<IG5Type>,
    private val externalConnectionsManager: IExternalConnectionsManagerBase,
    private val baseValueConverter: BaseValueConverter<IG5Type>,
    private val disableTypeValidationOnCompare : Boolean,
    private val viewProvider: IViewProvider,
    private val virtualViewProcessingProvider: IVirtualViewProcessingProvider,
    private val accessControl: IAccessControl?,
    private val fieldExpressionProvider: IFieldExpressionProvider,
    private val disableTempTableNameUniqueCheck : Boolean,
    private val forbidSelectAllFromNoSql: Boolean,
    private val functionRegistry: IFunctionRegistry,
    private val valueBasedSourceDescriptionGenerator: IValueBasedSourceDescriptionGenerator?,
    private val valueBasedSourceDescriptions: IdentityHashMap<Collection<*>, ValueBasedSourceDescription>,
    private val valueBasedSourceDataGetterFactory: IValueBasedSourceDataGetterFactory?,
    private val inlineParameters: Boolean,
    private val parameterTypeDeduceMode: Boolean,
    private val allowUnknownType: Boolean,
    private val beginOfWeek: DayOfWeek,
    private val isV8 : Boolean
) {

    init {
        // Parameter type deduction and parameter inlining cannot be on together; if both flags are
        // true, require throws IllegalArgumentException and no facility is built.
        require (!parameterTypeDeduceMode || !inlineParameters)
    }
    // Because the function is inline, the processor lambda is inlined at the call site, so it runs
    // on the caller's stack. The default containers and sets are created anew on each call, so
    // calls that rely on the defaults share no parameter state. A caller that passes its own
    // usedReadRights or attributeResolveParameters set gets that same instance handed to
    // AttributeResolver, so it can read what was collected after processor returns. The result of
    // processor is returned unchanged.
    inline fun <TReturn> process (
        statement: IStatement,
        parameterValues: ParameterMetaContainer = ParameterMetaContainer(emptyArray<ParameterContainer>()),
        externalSubExpressionsContainer: ExternalSubExpressionsContainer = ExternalSubExpressionsContainer(),
        derivativeParameterContainer: DerivativeParameterContainer = DerivativeParameterContainer(),
        valueValidatorBindingContainer: IValueValidatorBindingContainer = FakeValueValidatorBindingContainer,
        parameterBoundContainer: IParameterCachingBoundContainer = FakeParameterCachingBoundContainer,
        usedReadRights: MutableSet<LongName> = mutableSetOf(),
        attributeResolveParameters: MutableSet<ShortName> = mutableSetOf(),
        processor: Context.() -> TReturn) : TReturn =
        Context(
            statement,
            parameterValues,
            externalSubExpressionsContainer,
            derivativeParameterContainer,
            valueValidatorBindingContainer,
            parameterBoundContainer,
            usedReadRights,
            attributeResolveParameters).processor()

    // The class is inner so that its init can read the facility's private settings directly. A
    // Context is tied to the statement it was built with, because the TableAliasGenerator is
    // created from that statement.
    inner class Context(
        statement: IStatement,
        parameterValues: ParameterMetaContainer,
        externalSubExpressionsContainer: ExternalSubExpressionsContainer,
        derivativeParameterContainer: DerivativeParameterContainer,
        valueValidatorBindingContainer: IValueValidatorBindingContainer,
        parameterBoundContainer: IParameterCachingBoundContainer,
        usedReadRights: MutableSet<LongName>,
        attributeResolveParameters: MutableSet<ShortName>
    ) {
        // Assigned in init and then completed by tableLinker.init(typeCalculator, nodeValidator).
        // It is also given to ReferenceViewJoins, ScopeManager, the type calculator and most
        // transformers.
        val tableLinker: TableLinker
        // Built early with only naming inputs, since AttributeResolver needs it; its links to
        // ScopeManager and TableLinker are set later by fieldLinker.init.
        val fieldLinker: FieldLinker
        // Declared as the interface, but filled only after the local
        // DomainExpressionTypeCalculator has received its ConstComputer, so outside code never
        // sees it without one.
        val typeCalculator: ITypeCalculator
        // Assigned once in init. This context does not track external connections and is the one
        // handed to every transformer built below.
        val mainTypeSystemContext : ITypeSystemContext
        // Only available while not placed on an external connection
        val externalAwareTypeSystemContext : ITypeSystemContext get () {
            // When the context is placed on an external connection, the check throws
            // IllegalStateException with the connection id and nesting level. At level 0 the
            // backing field is returned as is.
            check(field.externalConnectionStackLevel == 0) {
                "Currently placed on ${field.externalConnectionId} (level ${field.externalConnectionStackLevel}) external connection"
            }
            return field
        }
        val initialTransformer: InitialTransformer
        val astValidator: AstValidator
        val attributeResolver: AttributeResolver
        val externalExpressionAnalyzer: ExternalExpressionAnalyzer
        val externalExpressionWrapper: ExternalExpressionWrapper
        val wrappedExternalExpressionValidator: WrappedExternalExpressionValidator
        val rlsPredicateAppender: RlsPredicateAppender
        val expressionOptimizer: ExpressionOptimizer
        val virtualViewProcessor: VirtualViewProcessor

        init {
            // One generator for the whole statement, shared with ReferenceViewJoins,
            // AttributeResolver, StatementAligner, InitialTransformer and RlsPredicateAppender, so
            // aliases produced by different components come from a single source.
            val tableAliasGenerator = TableAliasGenerator(statement)
            // Created before the linkers it needs; objectJoins.init(tableLinker, fieldLinker)
            // further down completes it.
            val objectJoins = ReferenceViewJoins(
                langAlias, namespaceContext, ownerContext?.ownerName, viewProvider,
                fieldExpressionProvider, parameterBoundContainer, tableAliasGenerator
            )
            fieldLinker = FieldLinker(langAlias, namespaceContext, ownerContext?.ownerName)
            // accessControl ?: AllAccess means a facility built without access control resolves
            // attributes under AllAccess. usedReadRights and attributeResolveParameters are passed
            // through as the caller's own instances.
            attributeResolver = AttributeResolver(
                langAlias,
                namespaceContext,
                supportEngineerMode,
                accessControl ?: AllAccess,
                viewProvider, typesMapping,
                fieldLinker, fieldExpressionProvider,
                tableAliasGenerator, objectJoins,
                usedReadRights,
                parameterBoundContainer,
                attributeResolveParameters
            )
            // With no types mapping, the variant that takes only the type mirror registry is
            // chosen; otherwise the mapping and the registry are both given to
            // MainTypeSystemContext.
            mainTypeSystemContext = typesMapping.let {
                if (it == null) MainTypeSystemContextWithoutMapping(typeMirrorRegistry)
                else MainTypeSystemContext(it, typeMirrorRegistry)
            }
            // Assigns the backing field directly, so the level check in the getter does not run
            // during construction. Unlike mainTypeSystemContext, this context gets
            // externalConnectionsManager.
            externalAwareTypeSystemContext = TypeSystemContext.create (
                typesMapping,
                typeMirrorRegistry,
                externalConnectionsManager
            )
            // Built before the type calculator and constant computer exist; nodeValidator.init
            // supplies them along with fieldLinker.
            val nodeValidator = QueryNodeValidator(
                langAlias, namespaceContext, ownerContext?.ownerName, viewProvider,
                functionRegistry, parameterValues, derivativeParameterContainer,
                valueValidatorBindingContainer,
                parameterTypeDeduceMode,
                disableTypeValidationOnCompare,
                disableTempTableNameUniqueCheck
            )
            // Receives the facility-wide value-based source map and generator along with this
            // context's parameterValues.
            tableLinker = TableLinker(
                langAlias,
                namespaceContext, ownerContext, textGeneratorFactory, viewProvider,
                valueBasedSourceDescriptionGenerator, valueBasedSourceDescriptions,
                valueBasedSourceDataGetterFactory,
                baseValueConverter, externalConnectionsManager, parameterValues,
                parameterTypeDeduceMode,
                allowUnknownType
            )
            // SmartCastGenerator and DomainExpressionTypeCalculator depend on each other: the
            // calculator takes the generator in its constructor, and the generator receives the
            // calculator through init right after.
            val smartCastGenerator =
                SmartCastGenerator(langAlias, namespaceContext, ownerContext?.ownerName, viewProvider)
            // This local val shadows the typeCalculator property until the property is assigned
            // later in init.
            val typeCalculator =
                DomainExpressionTypeCalculator(
                    langAlias, namespaceContext,
                    functionRegistry,
                    typesMapping, externalSubExpressionsContainer,
                    parameterValues, derivativeParameterContainer.parameters, attributeResolver, nodeValidator, tableLinker,
                    fieldLinker, smartCastGenerator, null, valueValidatorBindingContainer,
                    parameterTypeDeduceMode
                )
            smartCastGenerator.init(typeCalculator)
            externalExpressionAnalyzer = ExternalExpressionAnalyzer(
                fieldLinker, functionRegistry,
                typeCalculator, mainTypeSystemContext,
                viewProvider, externalConnectionsManager, namespaceContext
            )
            externalExpressionWrapper = ExternalExpressionWrapper(
                fieldLinker, typeCalculator,
                externalSubExpressionsContainer, mainTypeSystemContext, typeMirrorRegistry, externalConnectionsManager
            )
            wrappedExternalExpressionValidator = WrappedExternalExpressionValidator(functionRegistry)
            // In parameter type deduce mode, ConstComputer receives null instead of
            // parameterValues, so constant computation works without the supplied parameter
            // values. Derivative parameters and beginOfWeek are passed in either mode.
            val constComputer =
                ConstComputer(
                    collator,
                    langAlias, namespaceContext, ownerContext?.ownerName,
                    mainTypeSystemContext, viewProvider,
                    functionRegistry, dbTypeRegistry,
                    typeCalculator,
                    if (parameterTypeDeduceMode) null else parameterValues,
                    derivativeParameterContainer.parameters,
                    beginOfWeek
                )
            // Holds the scope state that fieldLinker, AttributeResolver, TablePredicateAppender
            // and StatementAligner share for this statement.
            val scopeManager =
                ScopeManager(mainTypeSystemContext, namespaceContext, tableLinker)
            // These init calls close the dependency cycles left open by the constructors, for
            // example ConstComputer was built with typeCalculator and is now handed back to it.
            // They all run before init ends, so processor only ever sees fully wired components.
            typeCalculator.init(constComputer)
            this.typeCalculator = typeCalculator
            nodeValidator.init(typeCalculator, fieldLinker, constComputer)
            tableLinker.init(typeCalculator, nodeValidator)
            fieldLinker.init(scopeManager, tableLinker)
            attributeResolver.init(typeCalculator, scopeManager, smartCastGenerator)
            objectJoins.init(tableLinker, fieldLinker)
            // A single appender is shared by RlsPredicateAppender and VirtualViewProcessor.
            val tablePredicateAppender = TablePredicateAppender(
                langAlias,
                mainTypeSystemContext,
                fieldLinker,
                scopeManager
            )
            // Used only by InitialTransformer. inlineParameters, parameterTypeDeduceMode and
            // forbidSelectAllFromNoSql reach this component, and the check at facility
            // construction forbids inlining and deduction together.
            val statementAligner =
                StatementAligner(
                    langAlias,
                    namespaceContext, ownerContext?.ownerName, textGeneratorFactory, functionRegistry,
                    mainTypeSystemContext, baseValueConverter,
                    parameterValues, parameterBoundContainer, tableAliasGenerator,
                    scopeManager, tableLinker, nodeValidator,
                    inlineParameters,
                    parameterTypeDeduceMode,
                    forbidSelectAllFromNoSql
                )
            // Gets the aligner, validator, linkers, type calculator and constant computer built
            // above, plus the derivative and bound parameter containers of this context.
            this.initialTransformer = InitialTransformer(
                langAlias,
                namespaceContext,
                ownerContext, viewProvider,
                functionRegistry,
                mainTypeSystemContext, baseValueConverter, fieldExpressionProvider,
                tableAliasGenerator, typeCalculator, tableLinker,
                fieldLinker, constComputer,
                derivativeParameterContainer,
                parameterBoundContainer, dbTypeRegistry, statementAligner, nodeValidator,
                parameterTypeDeduceMode,
                isV8
            )
            // Combines the type calculator with the table and node validators, and takes the types
            // mapping as a separate argument, which may be null.
            this.astValidator =
                AstValidator(
                    langAlias, ownerContext?.ownerName, viewProvider,
                    mainTypeSystemContext, typesMapping,
                    tableLinker, nodeValidator, typeCalculator
                )
            // Like AttributeResolver, it falls back to AllAccess when the facility has no access
            // control. It reuses the shared attribute resolver, alias generator and table
            // predicate appender.
            rlsPredicateAppender = RlsPredicateAppender(
                collator,
                langAlias, supportEngineerMode,
                accessControl ?: AllAccess,
                typesMapping, viewProvider, virtualViewProcessingProvider,
                textGeneratorFactory,
                functionRegistry, mainTypeSystemContext,
                baseValueConverter, fieldExpressionProvider, attributeResolver, tableAliasGenerator,
                tablePredicateAppender,
                beginOfWeek,
                isV8
            )
            // Shares the collator, constant computer and type calculator with the rest of the
            // context.
            expressionOptimizer = ExpressionOptimizer(
                collator, langAlias, namespaceContext,
                functionRegistry, mainTypeSystemContext,
                dbTypeRegistry, tableLinker, typeCalculator, constComputer
            )
            // Receives derivativeParameterContainer, the virtual view provider and the shared
            // tablePredicateAppender, all taken from this context.
            this.virtualViewProcessor =
                VirtualViewProcessor(
                    langAlias,
                    mainTypeSystemContext, typeCalculator,
                    constComputer, derivativeParameterContainer,
                    virtualViewProcessingProvider,
                    tablePredicateAppender,
                    typeMirrorRegistry
                )
        }
    }
}
