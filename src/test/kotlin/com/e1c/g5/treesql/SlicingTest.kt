/*
 * Checks the query text written for statements built from tree nodes: first unsliced through text,
 * then after slicing through sliceToSql. In the sliced output each field becomes DbField columns,
 * one per essence, with aliases suffixed by essence. The tests show how comparisons, subqueries,
 * grouping, CASE, functions and constants are rewritten to match those columns.
 */
package com.e1c.g5.treesql

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.ast.expressions.ArithmeticExpression
import com.e1c.g5.treesql.ast.expressions.CaseExpression
import com.e1c.g5.treesql.ast.expressions.ArithmeticOperation
import com.e1c.g5.treesql.ast.expressions.CompareExpression
import com.e1c.g5.treesql.ast.expressions.CompareOperator
import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.aggregate.UnaryAggregateExpression
import com.e1c.g5.treesql.ast.expressions.aggregate.UnaryAggregateFunction
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.ast.expressions.value.FieldExpression
import com.e1c.g5.treesql.ast.expressions.value.ParameterExpression
import com.e1c.g5.treesql.ast.statements.ExpressionSelectListItem
import com.e1c.g5.treesql.ast.statements.NamedFromListItem
import com.e1c.g5.treesql.ast.statements.RestrictionMode
import com.e1c.g5.treesql.ast.statements.SubQueryFromListItem
import com.e1c.g5.treesql.ast.statements.UnionPart
import com.e1c.g5.treesql.example.select
import com.e1c.g5.treesql.example.sliceToSql
import com.e1c.g5.treesql.example.text
import com.e1c.g5.treesql.lang.parameters.ParameterContainer
import com.e1c.g5.treesql.lang.parameters.TreeSqlParameter
import com.e1c.g5rt.types.base.NumberG5Type
import com.e1c.g5rt.types.base.StringG5Type
import java.math.BigDecimal
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.threeten.bp.LocalDate

class SlicingTest {
    private fun name(text: String) = ShortName.unqualified(text)

    private fun field(text: String) = FieldExpression(name("T"), name(text))

    /**
     * Wraps one union part over one named source aliased T into a statement; a null where leaves
     * out WHERE.
     */
    private fun select(from: String, where: IExpression?, vararg items: Pair<IExpression, String>) = select(
        UnionPart(RestrictionMode.DEFAULT, false, null, items.map { ExpressionSelectListItem(it.first, name(it.second)) },
            null, listOf(NamedFromListItem(LongName.unqualified(from), name("T"))), where, emptyList(), null, emptyList()))

    @Test
    fun selectBuiltFromNodesIsWrittenAsQueryText() {
        val statement = select("Products",
            CompareExpression(CompareOperator.GREATER, field("Price"), ParameterExpression(name("P"))),
            field("Name") to "Name",
            ArithmeticExpression(ArithmeticOperation.MULTIPLICATION, field("Price"), ConstantExpression(BigDecimal(2))) to "Total")
        // Without slicing, fields and parameters are written as given and the constant 2 stays a
        // literal.
        assertEquals("SELECT T.Name AS Name, T.Price * 2 AS Total\nFROM Products AS T\nWHERE T.Price > &P",
            text(statement))
    }

    @Test
    fun selectOverCompoundFieldIsSlicedIntoOneColumnPerEssence() {
        val parameters = ParameterContainer().apply {
            // TypeOnly gives P two types and no value, so P is sliced into &P_TYPE, &P_N and &P_S
            // to match Value's columns.
            this[name("P")] = TreeSqlParameter.TypeOnly(SingleValueParameterType(setOf(StringG5Type, NumberG5Type)))
        }
        val statement = select("Items",
            CompareExpression(CompareOperator.EQ, field("Value"), ParameterExpression(name("P"))),
            field("Name") to "Name", field("Value") to "Value",
            FunctionExpression(name("Length"), listOf(field("Name")), isExtensionCall = true) to "NameLength")
        // Equality on a compound value becomes a row comparison over all three columns. Length
        // applies to Name's single string column and yields a number, hence NameLength_N.
        assertEquals("SELECT DbField(T.Name, 0, S) AS Name_S, DbField(T.Value, 0, TYPE) AS Value_TYPE, " +
            "DbField(T.Value, 0, N) AS Value_N, DbField(T.Value, 0, S) AS Value_S, DbField(T.Name, 0, S).Length() AS NameLength_N\n" +
            "FROM Items AS T\n" +
            "WHERE (DbField(T.Value, 0, TYPE), DbField(T.Value, 0, N), DbField(T.Value, 0, S)) = (&P_TYPE, &P_N, &P_S)",
            sliceToSql(statement, parameters))
    }

    @Test
    fun subqueryColumnsGroupingAndNullColumnsAreSlicedColumnByColumn() {
        // The Null constant has no value type, and the expected text slices it to a single TYPE
        // column cast as String(1).
        val inner = select("Items", null, field("Value") to "V", ConstantExpression(null) to "Nothing")
        val outer = select(UnionPart(RestrictionMode.DEFAULT, false, null,
            listOf(ExpressionSelectListItem(FieldExpression(name("S"), name("V")), name("X")),
                ExpressionSelectListItem(UnaryAggregateExpression(UnaryAggregateFunction.COUNT, FieldExpression(name("S"), name("V"))), name("C"))),
            null, listOf(SubQueryFromListItem(inner, name("S"))), null, listOf(FieldExpression(name("S"), name("V"))), null, emptyList()))
        // Columns read through subquery S follow the inner columns, GROUP BY S.V expands to all
        // three, and COUNT over the compound value becomes COUNT(True).
        assertEquals("SELECT DbField(S.V, 0, TYPE) AS X_TYPE, DbField(S.V, 0, N) AS X_N, DbField(S.V, 0, S) AS X_S, COUNT(True) AS C_N\n" +
            "FROM (SELECT DbField(T.Value, 0, TYPE) AS V_TYPE, DbField(T.Value, 0, N) AS V_N, DbField(T.Value, 0, S) AS V_S, " +
            "CAST(Null AS String(1)) AS Nothing_TYPE\n    FROM Items AS T) AS S\n" +
            "GROUP BY DbField(S.V, 0, TYPE), DbField(S.V, 0, N), DbField(S.V, 0, S)",
            sliceToSql(outer, ParameterContainer()))
    }

    @Test
    fun caseOverCompoundValueGetsTheTypeIdOfItsOtherBranch() {
        // The ELSE constant 1 is a number, so each sliced CASE gets its own ELSE: the Number type
        // id for TYPE, 1 for N and Null for S.
        val case = CaseExpression.Description.createSimple(
            CompareExpression(CompareOperator.EQ, field("Name"), ConstantExpression("x")), field("Value"), ConstantExpression(BigDecimal(1)))
        assertEquals("SELECT CASE WHEN (DbField(T.Name, 0, S)) = (\"x\") THEN DbField(T.Value, 0, TYPE) ELSE \"std::Number\" END AS C_TYPE, " +
            "CASE WHEN (DbField(T.Name, 0, S)) = (\"x\") THEN DbField(T.Value, 0, N) ELSE 1 END AS C_N, " +
            "CASE WHEN (DbField(T.Name, 0, S)) = (\"x\") THEN DbField(T.Value, 0, S) ELSE Null END AS C_S\n" +
            "FROM Items AS T",
            sliceToSql(select("Items", null, case to "C"), ParameterContainer()))
    }

    @Test
    fun substringAndContainsBecomeTheirDatabaseForms() {
        fun call(function: String, vararg arguments: IExpression) = FunctionExpression(name(function), arguments.toList(), isExtensionCall = true)
        // With constant arguments, both functions are folded into the text and no derivative
        // parameters are made.
        val statement = select("Items", call("Contains", field("Name"), ConstantExpression("a%b")),
            call("Substring", field("Name"), ConstantExpression(BigDecimal(2)), ConstantExpression(BigDecimal(3))) to "Sub")
        // Substring(Name, 2, 3) becomes std::Substring(..., 3, 1): start plus one, and end minus
        // start. The literal percent in a%b is escaped with a backslash, and the pattern is
        // wrapped in percent signs.
        assertEquals("SELECT std::Substring(DbField(T.Name, 0, S), 3, 1) AS Sub_S\nFROM Items AS T\n" +
            "WHERE DbField(T.Name, 0, S) LIKE \"%a\\%b%\" ESCAPE \"\\\"",
            sliceToSql(statement, ParameterContainer()))
    }

    @Test
    fun dateConstantIsWrittenInItsDatabaseForm() {
        val statement = select("Products", CompareExpression(CompareOperator.EQ, field("Added"), ConstantExpression(LocalDate.of(2023, 1, 2))),
            field("Name") to "Name")
        // Added has a single D column here, so the comparison has no TYPE column, and the date is
        // written through DateTime cast to Date.
        assertEquals("SELECT DbField(T.Name, 0, S) AS Name_S\nFROM Products AS T\nWHERE (DbField(T.Added, 0, D)) = (CAST(DateTime(2023, 1, 2) AS Date))",
            sliceToSql(statement, ParameterContainer()))
    }
}
