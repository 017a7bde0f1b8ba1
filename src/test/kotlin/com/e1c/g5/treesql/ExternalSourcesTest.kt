/*
 * Tests how the facility finds expressions that an external connection can compute and wraps them
 * as ExternalExpression nodes, or hands a whole union part to the connection by giving it an
 * externalName. OneConnectionManager puts only ORDERS on connection 1. NoStringRegistry removes
 * the string type from it, and RemoteHash and ComputableHash add functions only a connection
 * knows. wrap runs the steps in order, transform, validate, analyze and wrap, then validate the
 * wrapping, and returns each wrapped node as "id:text".
 */
package com.e1c.g5.treesql

import com.e1c.g5.datalayer.mapping.typemapping.ITypesMapping
import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.misc.TreeSqlValidationException
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeNature
import com.e1c.g5.datalayer.typemirrors.TypeMirror
import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.datalayer.typemirrors.spi.ITypeMirrorRegistry
import com.e1c.g5.datalayer.types.misc.ns.UserNamespaceContext
import com.e1c.g5.datalayer.views.INamedView
import com.e1c.g5.treesql.ast.expressions.ArithmeticExpression
import com.e1c.g5.treesql.ast.expressions.ArithmeticOperation
import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.check.ExistsExpression
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.ExternalExpression
import com.e1c.g5.treesql.ast.expressions.related.SelectExpressionFragment
import com.e1c.g5.treesql.ast.nodeSequence
import com.e1c.g5.treesql.ast.statements.ExpressionSelectListItem
import com.e1c.g5.treesql.ast.statements.IFromListItem
import com.e1c.g5.treesql.ast.statements.NamedFromListItem
import com.e1c.g5.treesql.ast.statements.RestrictionMode
import com.e1c.g5.treesql.ast.statements.SelectStatement
import com.e1c.g5.treesql.ast.statements.SubQueryFromListItem
import com.e1c.g5.treesql.ast.statements.UnionPart
import com.e1c.g5.treesql.customsource.IExternalConnectionsManagerBase
import com.e1c.g5.treesql.example.ExampleTypeMirrorRegistry
import com.e1c.g5.treesql.example.MiniParserFactory
import com.e1c.g5.treesql.example.ORDERS
import com.e1c.g5.treesql.example.VIEW_PROVIDER
import com.e1c.g5.treesql.example.exampleFacility
import com.e1c.g5.treesql.example.select
import com.e1c.g5.treesql.example.text
import com.e1c.g5.treesql.internal.lang.functions.FunctionParameterDeclaration
import com.e1c.g5.treesql.internal.lang.functions.FunctionSignature
import com.e1c.g5.treesql.internal.lang.functions.IFunctionRegistry
import com.e1c.g5.treesql.internal.lang.functions.IFunctionTypeComputationDependencies
import com.e1c.g5.treesql.internal.lang.functions.TreeSqlFunction
import com.e1c.g5.treesql.internal.lang.messages
import com.e1c.g5.treesql.lang.TreeSqlDomainFacility
import com.e1c.g5.treesql.lang.execution.createG5FunctionRegistry
import com.e1c.g5.treesql.lang.execution.external.ExternalViewInfo
import com.e1c.g5.treesql.lang.execution.external.IncrementalSubqueryAliasCreator
import com.e1c.g5.treesql.lang.execution.external.SelectLevel
import com.e1c.g5.treesql.lang.functions.IComputableExternalFunction
import com.e1c.g5.treesql.lang.functions.IExternalFunction
import com.e1c.g5.treesql.lang.parameters.ParameterContainer
import com.e1c.g5.treesql.lang.parameters.ParameterMetaContainer
import com.e1c.g5.treesql.lang.parameters.TreeSqlParameter
import com.e1c.g5.treesql.lang.transformation.compound.IExternalExpressionSlicer
import com.e1c.g5rt.types.IG5Type
import com.e1c.g5rt.types.base.StringG5Type
import com.e1c.g5rt.types.utils.INamespaceContext
import com.e1c.g5rt.utils.common.LangAlias
import java.math.BigDecimal
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The caller's part: ORDERS lives on connection 1, whose types are [registry]'s. */
private class OneConnectionManager(
    private val wrapSubQuery: Boolean,
    private val registry: ITypeMirrorRegistry<IG5Type> = ExampleTypeMirrorRegistry,
) : IExternalConnectionsManagerBase {
    /**
     * The types mapping and the slicer throw; the tests here need only the type registry and the
     * view info.
     */
    override fun getTypesMapping(id: Int): ITypesMapping = throw UnsupportedOperationException()
    override fun getTypeMirrorRegistry(id: Int): ITypeMirrorRegistry<IG5Type> = registry
    override fun getSlicer(id: Int): IExternalExpressionSlicer = throw UnsupportedOperationException()
    /**
     * The comparison is by identity with ORDERS, so only that view is external, on connection 1.
     * wrapSubQuery is passed into its ExternalViewInfo.
     */
    override fun getExternalViewInfo(view: INamedView): ExternalViewInfo? =
        if (view === ORDERS) ExternalViewInfo(1, wrapSubQuery) else null
}

/** The caller's part: a connection without strings. */
private object NoStringRegistry : ITypeMirrorRegistry<IG5Type> by ExampleTypeMirrorRegistry {
    /**
     * Returning null for StringG5Type makes strings unmappable on the connection, so expressions
     * of that type are not wrapped.
     */
    override fun findTypeMirror(hostType: IG5Type): TypeMirror? =
        if (hostType == StringG5Type) null else ExampleTypeMirrorRegistry.findTypeMirror(hostType)
}

/** The caller's part: functions only an external connection knows. */
private open class RemoteHash(name: String) : TreeSqlFunction(name, name,
    FunctionSignature(listOf(FunctionParameterDeclaration(ShortName.unqualified("value"), ShortName.unqualified("value"),
        listOf(PrimitiveTypeNature.String))))), IExternalFunction {
    /**
     * The result is a decimal whatever the argument.
     */
    override fun getType(dependencies: IFunctionTypeComputationDependencies, node: FunctionExpression): TypeMirrorDomain =
        TypeMirrorDomain.create(dependencies.typeMap, dependencies.typeMap.decimal)
}

/**
 * Named LocalHash. It can be computed on the server from the hash code of its first argument,
 * which lets it appear in a part on the main view.
 */
private object ComputableHash : RemoteHash("LocalHash"), IComputableExternalFunction {
    override fun computeOnServer(args: Array<Any>): Any? = args[0].hashCode()
}

private val namespaceContext: INamespaceContext = UserNamespaceContext

/**
 * VIEW_PROVIDER supplies Products and Orders. The function registry defaults to the standard one.
 */
private fun facility(manager: IExternalConnectionsManagerBase, functionRegistry: IFunctionRegistry = createG5FunctionRegistry()) =
    exampleFacility(null, VIEW_PROVIDER, externalConnectionsManager = manager, functionRegistry = functionRegistry)

/**
 * A new parser is created on each call.
 */
private fun expr(text: String): IExpression = MiniParserFactory
    .create(ExampleTypeMirrorRegistry, namespaceContext, null, LangAlias.English, false, false).parseExpression(text)

private fun from(view: String, alias: String) = NamedFromListItem(LongName.unqualified(view), ShortName.unqualified(alias))

/** An extension call `receiver.name(arguments)`, which the mini parser does not read. */
private fun call(name: String, receiver: String, vararg arguments: String) =
    FunctionExpression(ShortName.unqualified(name), (listOf(receiver) + arguments).map(::expr), isExtensionCall = true)

/**
 * A column given as a String is parsed, and one given as an IExpression is used as is; any other
 * type fails the String cast. The parts use DEFAULT mode.
 */
private fun part(from: List<IFromListItem>, where: String?, vararg columns: Pair<Any, String>) = UnionPart(
    RestrictionMode.DEFAULT, false, null,
    columns.map { ExpressionSelectListItem(it.first as? IExpression ?: expr(it.first as String), ShortName.unqualified(it.second)) },
    null, from, where?.let(::expr), emptyList(), null, emptyList(),
)

/** Runs the statement through the facility up to the wrapping and returns the wrapped parts' texts. */
private fun wrap(
    facility: TreeSqlDomainFacility,
    statement: SelectStatement,
    parameters: ParameterContainer = ParameterContainer(),
    subExpressions: ExternalSubExpressionsContainer = ExternalSubExpressionsContainer(),
): List<String> = facility.process(statement, ParameterMetaContainer(parameters), subExpressions) {
    initialTransformer.transform(statement)
    astValidator.validate(statement)
    externalExpressionWrapper.wrap(statement, externalExpressionAnalyzer.analyze(statement))
    wrappedExternalExpressionValidator.validate(namespaceContext, LangAlias.English, statement)
    // Collects the ExternalExpression nodes left in the statement after wrapping, as "id:text".
    statement.nodeSequence().filterIsInstance<ExternalExpression>().map { "${it.id}:${text(it.externalExpression)}" }.toList()
}

class ExternalSourcesTest {
    @Test
    fun largestExpressionsOfOneConnectionAreWrapped() {
        // P.Name stays local. O.Quantity * 2 is wrapped whole. O.Quantity + P.Price mixes sources,
        // so only O.Quantity is wrapped. The WHERE condition comes last in the result.
        val statement = select(part(listOf(from("Products", "P"), from("Orders", "O")), "O.Quantity > 1",
            "P.Name" to "N", "O.Quantity * 2" to "Q", "O.Quantity + P.Price" to "M", "O.Product" to "R"))
        val wrapped = wrap(facility(OneConnectionManager(wrapSubQuery = false)), statement)
        assertEquals(listOf("1:O.Quantity * 2", "1:O.Quantity", "1:O.Product", "1:O.Quantity > 1"), wrapped)
        val correlated = part(listOf(from("Products", "P")), null, "P.Name" to "N")
        // The correlated EXISTS refers to P.Name from the outer query, so even with wrapSubQuery
        // only O.Product inside it is wrapped.
        correlated.where = ExistsExpression(SelectExpressionFragment(select(part(listOf(from("Orders", "O")), "O.Product = P.Name", "1" to "One"))))
        assertEquals(listOf("1:O.Product"), wrap(facility(OneConnectionManager(wrapSubQuery = true)), select(correlated)))
    }

    @Test
    fun unionPartReadingOnlyWrappableSourcesRunsOnTheConnectionWithParametersPassedIn() {
        // This part reads only Orders, so it goes to the connection whole: it is named __S1 and no
        // ExternalExpression is left. Its &K becomes &e, the only key in
        // subExpressions.parameters. The Products part keeps a null externalName.
        val external = part(listOf(from("Orders", "O")), "O.Quantity > &K", "O.Product" to "N", "O.Quantity * &K" to "Q")
        val main = part(listOf(from("Products", "P")), null, "P.Name" to "N", "P.Price" to "Q")
        val parameters = ParameterContainer().apply { this[ShortName.unqualified("K")] = TreeSqlParameter.SingleValue(BigDecimal.ONE) }
        val subExpressions = ExternalSubExpressionsContainer()
        assertEquals(emptyList<String>(), wrap(facility(OneConnectionManager(wrapSubQuery = true)), select(external, main), parameters, subExpressions))
        assertEquals(ShortName.unqualified("__S1"), external.externalName)
        assertNull(main.externalName)
        assertEquals("SELECT O.Product AS N, O.Quantity * &e AS Q\nFROM Orders AS O\nWHERE O.Quantity > &e", text(external))
        assertEquals(listOf("e"), subExpressions.parameters.keys.map { it.toString() })
    }

    @Test
    fun connectionGetsNoPartWithATypeOrFunctionItCannotCompute() {
        // The Substring call is not wrapped, but its argument O.Product is.
        val substring = select(part(listOf(from("Orders", "O")), null, call("Substring", "O.Product", "1", "2") to "S", "O.Quantity" to "Q"))
        assertEquals(listOf("1:O.Product", "1:O.Quantity"), wrap(facility(OneConnectionManager(false)), substring))
        // With NoStringRegistry, Length(O.Product) cannot be computed there, and only O.Quantity
        // is wrapped.
        val noStrings = select(part(listOf(from("Orders", "O")), null, ArithmeticExpression(ArithmeticOperation.ADDITION, call("Length", "O.Product"), expr("O.Quantity")) to "L"))
        assertEquals(listOf("1:O.Quantity"), wrap(facility(OneConnectionManager(false, NoStringRegistry)), noStrings))
    }

    @Test
    fun externalFunctionIsRejectedOutsideTheConnection() {
        // RemoteHash on Products fails with invalid_external_function_use, while on Orders it is
        // wrapped whole. LocalHash is computable, so it passes with nothing wrapped. With
        // wrapSubQuery the whole Orders part moves to the connection. In a union whose other part
        // reads Products, the same error is raised.
        val registry = createG5FunctionRegistry(listOf(RemoteHash("RemoteHash"), ComputableHash))
        val facility = facility(OneConnectionManager(false), registry)
        val onMain = select(part(listOf(from("Products", "P")), null, "RemoteHash(P.Name)" to "H"))
        val error = assertThrows(TreeSqlValidationException::class.java) { wrap(facility, onMain) }
        assertEquals(messages.invalid_external_function_use("RemoteHash"), error.tryGetRawMessage())
        val onConnection = select(part(listOf(from("Orders", "O")), null, "RemoteHash(O.Product)" to "H"))
        assertEquals(listOf("1:RemoteHash(O.Product)"), wrap(facility, onConnection))
        val computable = select(part(listOf(from("Products", "P")), null, "LocalHash(P.Name)" to "H"))
        assertEquals(emptyList<String>(), wrap(facility, computable))
        val wrapping = facility(OneConnectionManager(true), registry)
        val wholePart = select(part(listOf(from("Orders", "O")), null, "RemoteHash(O.Product)" to "H", "O.Quantity" to "Q"))
        assertEquals(emptyList<String>(), wrap(wrapping, wholePart))
        val beside = select(part(listOf(from("Orders", "O")), null, "RemoteHash(O.Product)" to "H"),
            part(listOf(from("Products", "P")), null, "RemoteHash(P.Name)" to "H"))
        assertEquals(error.tryGetRawMessage(), assertThrows(TreeSqlValidationException::class.java) { wrap(wrapping, beside) }.tryGetRawMessage())
    }

    @Test
    fun subqueryOfTheConnectionRunsThereAndWrappedPartsAreNotWrappedAgain() {
        // The Orders subquery runs on the connection. The first wrap reports true, and a second
        // wrap of the already wrapped statement reports false. inner gets __S1 and keeps no
        // ExternalExpression.
        val inner = part(listOf(from("Orders", "O")), null, "O.Quantity" to "Q")
        val outer = part(listOf(SubQueryFromListItem(select(inner), ShortName.unqualified("S")), from("Products", "P")), "S.Q > P.Price",
            "P.Name" to "N")
        val statement = select(outer)
        val rewrapped = facility(OneConnectionManager(wrapSubQuery = true)).process(statement) {
            initialTransformer.transform(statement)
            astValidator.validate(statement)
            assertTrue(externalExpressionWrapper.wrap(statement, externalExpressionAnalyzer.analyze(statement)))
            externalExpressionWrapper.wrap(statement, externalExpressionAnalyzer.analyze(statement))
        }
        assertFalse(rewrapped)
        assertEquals(ShortName.unqualified("__S1"), inner.externalName)
        assertNull(outer.externalName)
        assertTrue(inner.nodeSequence().none { it is ExternalExpression })
    }

    @Test
    fun selectLevelsStayWithinTheirBoundsAndAliasesCountFromOne() {
        // The levels are ordered OUTER < ZERO < ZERO.nextLevel() < MAX. next and previous undo
        // each other, and equal levels share a hash code. Stepping past MAX or below OUTER throws
        // IllegalStateException.
        val first = SelectLevel.ZERO_LEVEL.nextLevel()
        assertTrue(first > SelectLevel.ZERO_LEVEL && first < SelectLevel.MAX_LEVEL && SelectLevel.OUTER_LEVEL < SelectLevel.ZERO_LEVEL)
        assertEquals(SelectLevel.ZERO_LEVEL, first.previousLevel())
        assertEquals(first.hashCode(), SelectLevel.ZERO_LEVEL.nextLevel().hashCode())
        assertThrows(IllegalStateException::class.java) { SelectLevel.MAX_LEVEL.nextLevel() }
        assertThrows(IllegalStateException::class.java) { SelectLevel.OUTER_LEVEL.previousLevel() }
        // Names count from __S1 per creator instance; a new creator starts again at __S1.
        val creator = IncrementalSubqueryAliasCreator()
        assertEquals(listOf("__S1", "__S2"), listOf(creator.newName(), creator.newName()).map { it.toString() })
        assertEquals("__S1", IncrementalSubqueryAliasCreator().newName().toString())
    }
}
