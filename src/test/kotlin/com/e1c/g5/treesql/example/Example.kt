package com.e1c.g5.treesql.example

import com.e1c.g5.datalayer.mapping.NameBasedDbTypeRegistry
import com.e1c.g5.treesql.DerivativeParameterContainer
import com.e1c.g5.treesql.ExternalSubExpressionsContainer
import com.e1c.g5.treesql.SingleValueParameterType
import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.expressions.CompareExpression
import com.e1c.g5.treesql.ast.expressions.CompareOperator
import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.value.FieldExpression
import com.e1c.g5.treesql.ast.expressions.value.ParameterExpression
import com.e1c.g5.treesql.ast.nodeSequence
import com.e1c.g5.treesql.ast.statements.ExpressionSelectListItem
import com.e1c.g5.treesql.ast.statements.RestrictionMode
import com.e1c.g5.treesql.ast.statements.SelectStatement
import com.e1c.g5.treesql.ast.statements.UnionPart
import com.e1c.g5.treesql.ast.statements.UnionType
import com.e1c.g5.treesql.customsource.FakeExternalConnectionsManagerBase
import com.e1c.g5.treesql.g5rt.text.g5RtTextGeneratorFactory
import com.e1c.g5.treesql.internal.lang.transformation.compound.SlicedStatement
import com.e1c.g5.treesql.internal.lang.transformation.compound.StatementSlicer
import com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation.DbExpressionTypeCalculator
import com.e1c.g5.treesql.lang.TreeSqlDomainFacility
import com.e1c.g5.treesql.lang.parameters.ParameterContainer
import com.e1c.g5.treesql.lang.parameters.ParameterMetaContainer
import com.e1c.g5.treesql.lang.parameters.TreeSqlParameter
import com.e1c.g5.treesql.lang.transformation.compound.text.SlicedTextGeneratorFactory
import com.e1c.g5.treesql.text.getNodeText
import com.e1c.g5rt.types.base.NumberG5Type
import com.e1c.g5rt.types.base.StringG5Type
import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.ExpressionValidator
import com.e1c.g5.treesql.ast.statements.NamedFromListItem
import com.e1c.g5rt.utils.common.LangAlias
import org.threeten.bp.DayOfWeek

/**
 * Plays the library's caller: validates expressions over a view and prints what comes back, then
 * compiles a query over a view with a compound field and prints its sliced SQL text.
 */
fun main() {
    // The validator sees only Products and Orders, reads English keywords and takes Monday as the
    // first day of the week.
    val validator = ExpressionValidator(MiniParserFactory, VIEW_PROVIDER, ExampleTypeMirrorRegistry, ExampleBaseValueConverter,
        LangAlias.English, DayOfWeek.MONDAY)
    // The first text yields Success with the expression's types; T.Missing names no field of
    // Products, so it yields Error with a message instead.
    for (text in listOf("T.Price * 2 + 1", "T.Missing")) {
        // The alias T here is the T that both texts refer to.
        val from = listOf(NamedFromListItem(LongName.unqualified("Products"), ShortName.unqualified("T")))
        when (val result = validator.validate(text, from)) {
            is ExpressionValidator.ValidationResult.Success -> println("$text: ${result.typeDomain.types}")
            is ExpressionValidator.ValidationResult.Error -> println("$text: ${result.message}")
        }
    }
    // SELECT T.Name, T.Value, T.Name.Length() FROM Items AS T WHERE T.Value = &P
    val t = ShortName.unqualified("T")
    // Each call builds a new node, so no node is shared between places in the tree.
    fun field(name: String) = FieldExpression(t, ShortName.unqualified(name))
    // Each pair is an expression and its column alias; Length is an extension call on T.Name,
    // written T.Name.Length() in the text above.
    val items = listOf(field("Name") to "Name", field("Value") to "Value",
        FunctionExpression(ShortName.unqualified("Length"), listOf(field("Name")), isExtensionCall = true) to "NameLength")
    val statement = select(UnionPart(RestrictionMode.DEFAULT, false, null,
        items.map { ExpressionSelectListItem(it.first, ShortName.unqualified(it.second)) }, null,
        listOf(NamedFromListItem(LongName.unqualified("Items"), t)),
        CompareExpression(CompareOperator.EQ, field("Value"), ParameterExpression(ShortName.unqualified("P"))),
        emptyList(), null, emptyList()))
    // P is type-only and may be a string or a number, like Value, so the comparison is between two
    // compound values.
    val parameters = ParameterContainer().apply {
        this[ShortName.unqualified("P")] = TreeSqlParameter.TypeOnly(SingleValueParameterType(setOf(StringG5Type, NumberG5Type)))
    }
    println(sliceToSql(statement, parameters))
}

/** A query of [parts] joined by UNION ALL, without ORDER BY, OFFSET, FETCH or INDEX BY. */
fun select(vararg parts: UnionPart) = SelectStatement(parts.toList(), parts.map { UnionType.ALL }, emptyList(), null, null, emptyList())

/** The query text of [node] in English. */
fun text(node: IQueryNode) = node.getNodeText(g5RtTextGeneratorFactory, LangAlias.English)

/**
 * The caller's steps for one statement: the facility transforms, validates and types it, then the
 * statement slicer, made from the facility's parts with this database's slicers, turns it into
 * columns. [block] gets the facility context and the sliced statement.
 */
internal fun <T> sliceStatement(statement: SelectStatement, parameters: ParameterContainer,
                       derivatives: DerivativeParameterContainer = DerivativeParameterContainer(),
                       block: TreeSqlDomainFacility.Context.(SlicedStatement) -> T): T {
    // One meta container and one sub-expression container are shared by the facility and the
    // slicer factory.
    val metaContainer = ParameterMetaContainer(parameters)
    val subExpressions = ExternalSubExpressionsContainer()
    // SLICING_VIEW_PROVIDER is used because only it has Items.
    return exampleFacility(ExampleTypesMapping, SLICING_VIEW_PROVIDER).process(statement, metaContainer, subExpressions, derivatives) {
        // Transforming, validating and typing run in this order, so every expression in the tree
        // has its type worked out before the slicer runs.
        initialTransformer.transform(statement)
        astValidator.validate(statement)
        statement.nodeSequence().filterIsInstance<IExpression>().forEach { typeCalculator.getExpressionType(mainTypeSystemContext, it) }
        val dbTypeRegistry = NameBasedDbTypeRegistry(ExampleTypeMirrorRegistry)
        val dbTypeCalculator = DbExpressionTypeCalculator(ExampleTypesMapping)
        val slicerFactory = ExampleExpressionSlicerFactory(ExampleTypesMapping, ExampleTypeMirrorRegistry,
            FakeExternalConnectionsManagerBase, dbTypeRegistry, SLICING_VIEW_PROVIDER, ExampleValueDbConverterProvider,
            typeCalculator, dbTypeCalculator, fieldLinker, subExpressions, metaContainer, derivatives)
        val slicer = StatementSlicer(dbTypeRegistry, ExampleValueDbConverterProvider, typeCalculator, typeCalculator,
            dbTypeCalculator, ExampleTypesMapping, ExampleTypeMirrorRegistry, FakeExternalConnectionsManagerBase, slicerFactory,
            tableLinker)
        // The block runs in the facility context, so it can use the context's members besides the
        // sliced statement.
        block(slicer.slice(statement))
    }
}

/** The sliced SQL text of [statement]; the parameters stay parameters, one per column. */
fun sliceToSql(statement: SelectStatement, parameters: ParameterContainer): String =
    sliceStatement(statement, parameters) { it.statement.getNodeText(SlicedTextGeneratorFactory, LangAlias.English) }
