/*
 * Checks what slicing a select produces besides its text: the mappings from each result column
 * back to its database columns, the renamed aliases, and the derivative parameters whose values
 * are computed from bound inputs. Each test builds a statement with part and runs it through
 * slice. Slice hands the sliced select to a block that runs inside the facility context. The last
 * test compiles with types only, then binds values in a second process call that shares the same
 * DerivativeParameterContainer.
 */
package com.e1c.g5.treesql

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.check.LikeExpression
import com.e1c.g5.treesql.ast.expressions.check.LikePatternFragment
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.ast.expressions.value.FieldExpression
import com.e1c.g5.treesql.ast.expressions.value.ParameterExpression
import com.e1c.g5.treesql.ast.statements.ExpressionSelectListItem
import com.e1c.g5.treesql.ast.statements.NamedFromListItem
import com.e1c.g5.treesql.ast.statements.RestrictionMode
import com.e1c.g5.treesql.ast.statements.SelectStatement
import com.e1c.g5.treesql.ast.statements.UnionPart
import com.e1c.g5.treesql.example.ExampleEssence
import com.e1c.g5.treesql.example.ExampleTypeMirrorRegistry
import com.e1c.g5.treesql.example.ExampleTypesMapping
import com.e1c.g5.treesql.example.SLICING_VIEW_PROVIDER
import com.e1c.g5.treesql.example.sliceStatement
import com.e1c.g5.treesql.example.exampleFacility
import com.e1c.g5.treesql.example.select
import com.e1c.g5.treesql.internal.lang.transformation.compound.SlicedStatement
import com.e1c.g5.treesql.lang.TreeSqlDomainFacility
import com.e1c.g5.treesql.lang.execution.ColumnMapping
import com.e1c.g5.treesql.lang.execution.DbColumn
import com.e1c.g5.treesql.lang.parameters.ParameterContainer
import com.e1c.g5.treesql.lang.parameters.ParameterMetaContainer
import com.e1c.g5.treesql.lang.parameters.TreeSqlParameter
import com.e1c.g5.treesql.lang.transformation.compound.text.SlicedTextGeneratorFactory
import com.e1c.g5.treesql.text.getNodeText
import com.e1c.g5rt.types.IG5Type
import com.e1c.g5rt.types.base.NumberG5Type
import com.e1c.g5rt.types.base.StringG5Type
import com.e1c.g5rt.utils.common.LangAlias
import java.math.BigDecimal
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class SlicedResultsTest {
    private fun name(text: String) = ShortName.unqualified(text)

    private fun field(text: String) = FieldExpression(name("T"), name(text))

    /**
     * The !! turns a type the registry cannot mirror into a NullPointerException, failing the test
     * at setup rather than in an assertion.
     */
    private fun mirror(type: IG5Type) = ExampleTypeMirrorRegistry.findTypeMirror(type)!!

    /**
     * Builds one union part over one named source aliased T; each pair becomes a select item
     * aliased by its second value, and a null where leaves out WHERE.
     */
    private fun part(from: String, where: IExpression?, vararg items: Pair<IExpression, String>) =
        UnionPart(RestrictionMode.DEFAULT, false, null, items.map { ExpressionSelectListItem(it.first, name(it.second)) },
            null, listOf(NamedFromListItem(LongName.unqualified(from), name("T"))), where, emptyList(), null, emptyList())

    /** The steps of sliceToSql; [block] gets the facility context and the sliced select. */
    private fun <T> slice(statement: SelectStatement, parameters: ParameterContainer,
                          derivatives: DerivativeParameterContainer = DerivativeParameterContainer(),
                          block: TreeSqlDomainFacility.Context.(SlicedStatement.SlicedSelect) -> T): T =
        sliceStatement(statement, parameters, derivatives) { block(it as SlicedStatement.SlicedSelect) }

    /**
     * Lists each union part's plain aliases in order; the cast and !! assume slicing leaves only
     * aliased expression items.
     */
    private fun SlicedStatement.SlicedSelect.aliases() =
        statement.unionParts.map { part -> part.selectList.map { (it as ExpressionSelectListItem).alias!!.namePlain } }

    @Test
    fun compoundColumnMapsBackFromItsDatabaseColumns() {
        val (mappings, aliases) = slice(select(part("Items", null, field("Name") to "Name", field("Value") to "Value")),
            ParameterContainer()) { it.mappings to it.aliases() }
        // Column numbers run on across the select list: Name takes 0 and Value takes 1 to 3. The
        // single-type column has no TYPE column, while the two-type column puts TYPE before its N
        // and S columns.
        assertEquals(listOf(
            ColumnMapping(setOf(mirror(StringG5Type)), listOf(mapOf(ExampleEssence.STRING to DbColumn(0, "Name_S")))),
            ColumnMapping(setOf(mirror(StringG5Type), mirror(NumberG5Type)), listOf(mapOf(
                ExampleEssence.TYPE to DbColumn(1, "Value_TYPE"), ExampleEssence.NUMBER to DbColumn(2, "Value_N"),
                ExampleEssence.STRING to DbColumn(3, "Value_S"))))), mappings)
        // There is one inner list because there is one union part, and each alias is the source
        // alias plus the essence suffix.
        assertEquals(listOf(listOf("Name_S", "Value_TYPE", "Value_N", "Value_S")), aliases)
    }

    @Test
    fun unionColumnTakesTheColumnsOfAllItsPartsAndUnusableAliasesAreRenamed() {
        // Both parts use a Cyrillic alias, which the expected aliases show replaced by Field.
        val sliced = slice(select(part("Items", null, field("Name") to "Значение"), part("Products", null, field("Price") to "Значение")),
            ParameterContainer()) { it }
        // Union columns merge by position, so the one mapping holds Name's string type and Price's
        // number type.
        assertEquals(setOf(mirror(StringG5Type), mirror(NumberG5Type)), sliced.mappings.single().types)
        // Each part gets all three columns even though each alone has one type, so the parts line
        // up column by column.
        assertEquals(List(2) { listOf("Field_TYPE", "Field_N", "Field_S") }, sliced.aliases())
    }

    @Test
    fun derivativeParametersOfSubstringAndContainsAreComputedFromInputValues() {
        fun call(function: String, vararg arguments: IExpression) = FunctionExpression(name(function), arguments.toList(), isExtensionCall = true)
        val parameters = ParameterContainer().apply {
            this[name("B")] = TreeSqlParameter.SingleValue(BigDecimal(2))
            this[name("E")] = TreeSqlParameter.SingleValue(BigDecimal(5))
            this[name("P")] = TreeSqlParameter.SingleValue("a%b")
        }
        // Contains and Substring take parameters here, so their database arguments are not folded
        // into the text and become derivative parameters.
        val statement = select(part("Items", call("Contains", field("Name"), ParameterExpression(name("P"))),
            call("Substring", field("Name"), ParameterExpression(name("B")), ParameterExpression(name("E"))) to "Sub"))
        // The receiver is the facility context, which supplies virtualViewProcessor to compute p,
        // p2 and p3 from the values bound above.
        val (text, values) = slice(statement, parameters) { sliced ->
            sliced.statement.getNodeText(SlicedTextGeneratorFactory, LangAlias.English) to
                listOf("p", "p2", "p3").map { virtualViewProcessor.constComputer.computeDerivativeParameter(name(it)) }
        }
        assertEquals("SELECT std::Substring(DbField(T.Name, 0, S), &p, &p2) AS Sub_S\nFROM Items AS T\n" +
            "WHERE DbField(T.Name, 0, S) LIKE &p3 ESCAPE \"\\\"", text)
        // With B = 2 and E = 5, the Substring arguments are 3 and 3: start plus one, and end minus
        // start. The Contains value a%b stays one literal fragment between two AnyChars, so its
        // percent sign is no wildcard.
        assertEquals(listOf(BigDecimal(3), BigDecimal(3),
            listOf(LikePatternFragment.AnyChars, LikePatternFragment.Literal("a%b"), LikePatternFragment.AnyChars)), values)
    }

    @Test
    fun derivativeParametersCompiledWithoutValuesAreComputedWhenValuesAreBound() {
        // A plain LIKE uses the parameter as the whole pattern, unlike Contains, which wraps it in
        // AnyChars.
        val statement = select(part("Items", LikeExpression(field("Name"), ParameterExpression(name("Pattern")), null),
            FunctionExpression(name("Substring"), listOf(field("Name"), ConstantExpression(BigDecimal(1)), ParameterExpression(name("E"))),
                isExtensionCall = true) to "Sub"))
        // TypeOnly parameters carry types but no values, so this pass can only name the derivative
        // parameters.
        val types = ParameterContainer().apply {
            this[name("Pattern")] = TreeSqlParameter.TypeOnly(SingleValueParameterType(setOf(StringG5Type)))
            this[name("E")] = TreeSqlParameter.TypeOnly(SingleValueParameterType(setOf(NumberG5Type)))
        }
        val derivatives = DerivativeParameterContainer()
        // The constant start 1 folds to 2 in the text, so only E needs a derivative, p2, beside
        // the pattern's p.
        val text = slice(statement, types, derivatives) { it.statement.getNodeText(SlicedTextGeneratorFactory, LangAlias.English) }
        assertEquals("SELECT std::Substring(DbField(T.Name, 0, S), 2, &p2) AS Sub_S\nFROM Items AS T\n" +
            "WHERE DbField(T.Name, 0, S) LIKE &p ESCAPE \"\\\"", text)
        val values = ParameterContainer().apply {
            this[name("Pattern")] = TreeSqlParameter.SingleValue("A_%")
            this[name("E")] = TreeSqlParameter.SingleValue(BigDecimal(4))
        }
        // The second pass binds real values and reuses the container filled by the first, so the
        // keys read below are p and p2.
        val computed = exampleFacility(ExampleTypesMapping, SLICING_VIEW_PROVIDER)
            .process(statement, ParameterMetaContainer(values), derivativeParameterContainer = derivatives) {
                derivatives.parameters.keys.map { virtualViewProcessor.constComputer.computeDerivativeParameter(it) }
            }
        // Results follow the key order, pattern first. A_% parses into literal A, one char and any
        // chars, and E = 4 with start 1 gives 4 − 1 = 3.
        assertEquals(listOf(listOf(LikePatternFragment.Literal("A"), LikePatternFragment.OneChar, LikePatternFragment.AnyChars),
            BigDecimal(3)), computed)
    }
}
