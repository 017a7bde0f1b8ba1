/*
 * Checks a parsed TreeSql statement and then runs caller code on it. A single
 * TreeSqlDomainFacility is built in init with fixed settings and is shared by every call. Each
 * validate call builds a fresh Context, runs the initial transformer and then the AST validator,
 * and computes the type of each expression node. Only then does it hand the context and statement
 * to the caller's block. A TreeSqlException from any of these steps becomes an Error result
 * holding one diagnostic.
 */
package com.e1c.g5.treesql

import com.e1c.g5.datalayer.mapping.NameBasedDbTypeRegistry
import com.e1c.g5.datalayer.misc.OwnerContext
import com.e1c.g5.datalayer.misc.TextPosition
import com.e1c.g5.datalayer.misc.TreeSqlException
import com.e1c.g5.datalayer.misc.createDefaultCollator
import com.e1c.g5.datalayer.typemirrors.BaseValueConverter
import com.e1c.g5.datalayer.typemirrors.spi.ITypeMirrorRegistry
import com.e1c.g5.datalayer.views.IViewProvider
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.nodeSequence
import com.e1c.g5.treesql.ast.statements.IStatement
import com.e1c.g5.treesql.customsource.FakeExternalConnectionsManagerBase
import com.e1c.g5.treesql.g5rt.text.g5RtTextGeneratorFactory
import com.e1c.g5.treesql.internal.lang.schema.FieldExpressionProvider
import com.e1c.g5.treesql.lang.TreeSqlDomainFacility
import com.e1c.g5.treesql.lang.execution.AllAccess
import com.e1c.g5.treesql.lang.execution.createG5FunctionRegistry
import com.e1c.g5.treesql.lang.parameters.ParameterContainer
import com.e1c.g5.treesql.lang.parameters.ParameterMetaContainer
import com.e1c.g5.treesql.parser.api.ITreeSqlParserFactory
import com.e1c.g5.treesql.virtualview.CompoundVirtualViewProcessingProvider
import com.e1c.g5rt.types.IG5Type
import com.e1c.g5rt.types.utils.INamespaceContext
import com.e1c.g5rt.utils.common.LangAlias
import org.threeten.bp.DayOfWeek
import java.util.IdentityHashMap

class QueryLiteralValidator(
  parserFactory: ITreeSqlParserFactory,
  viewProvider: IViewProvider,
  typeMirrorRegistry: ITypeMirrorRegistry<IG5Type>,
  baseValueConverter: BaseValueConverter<IG5Type>,
  langAlias: LangAlias,
  beginOfWeek: DayOfWeek,
  namespaceContext: INamespaceContext,
  ownerContext: OwnerContext?
) {
  /**
   * Assigned once in init; every Context is created from it through facility.Context.
   */
  private val facility: TreeSqlDomainFacility

  init {
    // These registry and collator instances are passed both to the facility and to its
    // FieldExpressionProvider, so both use the same functions and name comparison.
    val functionRegistry = createG5FunctionRegistry()
    val collator = createDefaultCollator()
    // Built from an empty list, and this same instance is given to the facility and to the field
    // provider.
    val virtualViewProcessingProvider = CompoundVirtualViewProcessingProvider(emptyList())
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
        parser = parserFactory.create(
          typeMirrorRegistry,
          namespaceContext,
          ownerContext?.ownerName,
          langAlias,
          false,
          false
        ),
        textGeneratorFactory = g5RtTextGeneratorFactory,
        beginOfWeek = beginOfWeek,
        false,
        true,
      ),
      disableTempTableNameUniqueCheck = true,
      forbidSelectAllFromNoSql = true,
      functionRegistry = functionRegistry,
      valueBasedSourceDescriptionGenerator = null,
      valueBasedSourceDescriptions = IdentityHashMap(),
      valueBasedSourceDataGetterFactory = null,
      inlineParameters = false,
      parameterTypeDeduceMode = false,
      allowUnknownType = true,
      beginOfWeek = beginOfWeek,
      isV8 = false,
    )
  }

  /**
   * Severity of a diagnostic; this validator only produces ERROR.
   */
  enum class DiagnosticKind {
    ERROR,
    WARNING,
  }

  /**
   * Ties a message to the text position it refers to.
   */
  class Diagnostic(
    val position: TextPosition,
    val message: String,
    val kind: DiagnosticKind
  )

  /**
   * Both cases carry diagnostics. In validate, Success always gets an empty list, and Error gets
   * exactly one ERROR entry.
   */
  sealed class Result<T : Any>(val diagnostics: List<Diagnostic>) {
    class Success<T : Any>(val result: T, diagnostics: List<Diagnostic>) : Result<T>(diagnostics)
    class Error<T : Any>(diagnostics: List<Diagnostic>) : Result<T>(diagnostics)
  }

  /**
   * Any TreeSqlException raised while checking or inside block turns into Error, and other
   * exceptions pass to the caller. For example, an exception with a null position yields one
   * diagnostic at TextPosition.EMPTY that carries its raw message.
   */
  fun <R: Any> validate(
    statement: IStatement,
    parameters: ParameterContainer,
    block: (context: TreeSqlDomainFacility.Context, statement: IStatement) -> R
  ): Result<R> {
    return try {
      Result.Success(validateInt(statement, parameters, block), emptyList())
    } catch (ex: TreeSqlException) {
      Result.Error(listOf(Diagnostic(ex.position ?: TextPosition.EMPTY, ex.tryGetRawMessage(), DiagnosticKind.ERROR)))
    }
  }

  /**
   * R has no Any bound here, but validate requires non-null R, so block's result type must be
   * non-null.
   */
  private fun <R> validateInt(
    statement: IStatement,
    parameters: ParameterContainer,
    block: (context: TreeSqlDomainFacility.Context, statement: IStatement) -> R
  ): R {
    // Built anew on each call, with new containers and empty mutable sets, so no parameter or
    // rights state carries over between statements.
    val context: TreeSqlDomainFacility.Context = facility.Context(
      statement = statement,
      parameterValues = ParameterMetaContainer(parameters),
      externalSubExpressionsContainer = ExternalSubExpressionsContainer(),
      derivativeParameterContainer = DerivativeParameterContainer(),
      valueValidatorBindingContainer = FakeValueValidatorBindingContainer,
      parameterBoundContainer = ParameterCachingBoundContainer(),
      usedReadRights = mutableSetOf(),
      attributeResolveParameters = mutableSetOf()
    )

    // The return value is ignored, and the later steps and block receive the same statement
    // object. The transformer runs first so the validator checks the tree after this step.
    context.initialTransformer.transform(statement)
    // If this throws, type computation and block are skipped and validate returns Error.
    context.astValidator.validate(statement)

    // Compute the type of every expression in the statement
    statement
      .nodeSequence()
      .filterIsInstance<IExpression>()
      .forEach { context.typeCalculator.getExpressionType(context.mainTypeSystemContext, it) }

    // Runs only when every earlier step returned normally, and its value becomes Success.result.
    return block(context, statement)
  }
}
