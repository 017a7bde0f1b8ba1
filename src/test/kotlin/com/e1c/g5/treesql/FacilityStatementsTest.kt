/*
 * Compiles statements in the example facility and checks the field links, type domains, rendered
 * text and validation messages that result. Compiling means initial transformation, then AST
 * validation, then a type for every expression node. Statements are built directly as AST nodes
 * through small helpers, so each test keeps references to particular expression nodes and looks up
 * their types in the map that compile returns. The temp-table test shares one view provider across
 * several process calls and registers each created table's view after it compiles, so later
 * statements can resolve that table. Failing cases compare the raw message of the thrown
 * TreeSqlException with the expected messages entry.
 */
package com.e1c.g5.treesql

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.misc.TreeSqlException
import com.e1c.g5.datalayer.typemirrors.Length
import com.e1c.g5.datalayer.typemirrors.StringTypeDescriptor
import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.datalayer.typemirrors.g5.G5_TYPE_MAP
import com.e1c.g5.treesql.ast.Batch
import com.e1c.g5.treesql.ast.expressions.ArithmeticExpression
import com.e1c.g5.treesql.ast.expressions.ArithmeticOperation
import com.e1c.g5.treesql.ast.expressions.CaseExpression
import com.e1c.g5.treesql.ast.expressions.CompareExpression
import com.e1c.g5.treesql.ast.expressions.CompareOperator
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.aggregate.UnaryAggregateExpression
import com.e1c.g5.treesql.ast.expressions.aggregate.UnaryAggregateFunction
import com.e1c.g5.treesql.ast.expressions.check.ExistsExpression
import com.e1c.g5.treesql.ast.expressions.check.InListExpression
import com.e1c.g5.treesql.ast.expressions.logical.LogicalNotExpression
import com.e1c.g5.treesql.ast.expressions.related.ExpressionWithDirection
import com.e1c.g5.treesql.ast.expressions.related.SelectExpressionFragment
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.ast.expressions.value.FieldExpression
import com.e1c.g5.treesql.ast.nodeSequence
import com.e1c.g5.treesql.ast.statements.AsteriskSelectListItem
import com.e1c.g5.treesql.ast.statements.CreateIndexStatement
import com.e1c.g5.treesql.ast.statements.CreateTempTableStatement
import com.e1c.g5.treesql.ast.statements.DeleteStatement
import com.e1c.g5.treesql.ast.statements.ExpressionInsertValue
import com.e1c.g5.treesql.ast.statements.ExpressionSelectListItem
import com.e1c.g5.treesql.ast.statements.IFromListItem
import com.e1c.g5.treesql.ast.statements.ISelectListItem
import com.e1c.g5.treesql.ast.statements.IStatement
import com.e1c.g5.treesql.ast.statements.InsertSelectStatement
import com.e1c.g5.treesql.ast.statements.InsertValuesStatement
import com.e1c.g5.treesql.ast.statements.JoinFromListItem
import com.e1c.g5.treesql.ast.statements.JoinType
import com.e1c.g5.treesql.ast.statements.NamedFromListItem
import com.e1c.g5.treesql.ast.statements.RestrictionMode
import com.e1c.g5.treesql.ast.statements.SelectStatement
import com.e1c.g5.treesql.ast.statements.SetExpressionsFieldValue
import com.e1c.g5.treesql.ast.statements.SubQueryFromListItem
import com.e1c.g5.treesql.ast.statements.UnionPart
import com.e1c.g5.treesql.ast.statements.UpdateStatement
import com.e1c.g5.treesql.ast.statements.supplementary.ExpressionFieldDescription
import com.e1c.g5.treesql.ast.statements.supplementary.RegularFieldDescription
import com.e1c.g5.treesql.ast.statements.supplementary.TempTableName
import com.e1c.g5.treesql.ast.statements.supplementary.TypeDescription
import com.e1c.g5.treesql.example.ExampleTypesMapping
import com.e1c.g5.treesql.example.VIEW_PROVIDER
import com.e1c.g5.treesql.example.exampleFacility
import com.e1c.g5.treesql.example.select
import com.e1c.g5.treesql.example.text
import com.e1c.g5.treesql.internal.lang.messages
import com.e1c.g5.treesql.internal.lang.transformation.DumbTempTablesViewProvider
import com.e1c.g5.treesql.lang.TreeSqlDomainFacility
import com.e1c.g5rt.utils.common.LangAlias
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.threeten.bp.LocalDate

class FacilityStatementsTest {
    /** The steps of QueryLiteralValidator.validateInt; returns the type of every expression, by node. */
    private fun TreeSqlDomainFacility.Context.compile(statement: IStatement): Map<IExpression, TypeMirrorDomain> {
        // The transformer runs first and the validator second, on the same statement instance; the
        // tests read linkedField and types only after both steps have run.
        initialTransformer.transform(statement)
        astValidator.validate(statement)
        // The map is built after both steps from the statement's current node sequence, so nested
        // nodes such as an aggregate's argument get entries too; a node the test kept is a key
        // only if it is still in the tree, otherwise types[x] is null.
        return statement.nodeSequence().filterIsInstance<IExpression>()
            .associateWith { typeCalculator.getExpressionType(mainTypeSystemContext, it) }
    }

    /**
     * Builds a fresh facility over VIEW_PROVIDER with a null type mapping on every call, so
     * nothing carries over between statements; process provides the Context in which the extension
     * compile above runs.
     */
    private fun compile(statement: IStatement) = exampleFacility(null, VIEW_PROVIDER).process(statement) { compile(statement) }

    /**
     * Returns the raw message of the TreeSqlException that compile must throw; assertThrows fails
     * the test if compile succeeds or throws another exception type.
     */
    private fun error(statement: IStatement) = assertThrows<TreeSqlException> { compile(statement) }.tryGetRawMessage()

    private fun n(name: String) = ShortName.unqualified(name)
    /**
     * With a null alias the item has no alias, and the rendered text then repeats the table name,
     * as in FROM Products AS Products.
     */
    private fun table(name: String, alias: String? = null) = NamedFromListItem(LongName.unqualified(name), alias?.let(::n))
    /**
     * A null alias gives an unqualified reference such as Price, which is resolved against the
     * sources in scope.
     */
    private fun f(alias: String?, name: String) = FieldExpression(alias?.let(::n), n(name))
    private fun item(expression: IExpression, alias: String? = null) = ExpressionSelectListItem(expression, alias?.let(::n))

    /**
     * Builds a single-part select with DEFAULT restriction; a non-null into makes it a
     * temp-table-creating select, and orderBy entries are added to the statement's orderBy after
     * construction with the default direction.
     */
    private fun select(
        selectList: List<ISelectListItem>, from: List<IFromListItem>, where: IExpression? = null,
        groupBy: List<IExpression> = emptyList(), into: String? = null, orderBy: List<IExpression> = emptyList(),
    ) = select(UnionPart(RestrictionMode.DEFAULT, false, null, selectList, into?.let { TempTableName(LongName.unqualified(it)) },
        from, where, groupBy, null, emptyList())).also { it.orderBy += orderBy.map { item -> ExpressionWithDirection(item) } }

    @Test
    fun selectWithJoinAndGroupByLinksFieldsAndTypesColumns() {
        // Kept in a variable so its linked field and type can be read back from this same node
        // after compile.
        val name = f("P", "Name")
        val quantity = f("O", "Quantity")
        val total = UnaryAggregateExpression(UnaryAggregateFunction.SUM, quantity)
        val statement = select(
            listOf(item(name), item(total, "Total")),
            listOf(JoinFromListItem(table("Products", "P"), table("Orders", "O"), JoinType.LEFT,
                CompareExpression(CompareOperator.EQ, f("O", "Product"), f("P", "Name")))),
            groupBy = listOf(f("P", "Name")),
        )
        val types = compile(statement)
        assertEquals(n("Name"), name.linkedField?.field?.name)
        // Name stays a non-nullable String(50) because P is the left side of the LEFT JOIN, while
        // O.Quantity, from the right side, gains Null on the next line.
        assertEquals("{String(50)}", types[name].toString())
        assertEquals("{Number(76, 38) | Null}", types[quantity].toString())
        // SUM gives Number(37, 5) instead of the Number(76, 38) it sums, and it keeps Null from
        // its nullable argument.
        assertEquals("{Number(37, 5) | Null}", types[total].toString())
        // Select items without an alias are rendered with their field name as alias.
        assertEquals("SELECT P.Name AS Name, SUM(O.Quantity) AS Total\nFROM Products AS P LEFT JOIN Orders AS O ON O.Product = P.Name\n" +
            "GROUP BY P.Name", text(statement))
    }

    @Test
    fun insertValuesAndInsertSelectTypeTheirValues() {
        val one = ConstantExpression(java.math.BigDecimal.ONE)
        val values = InsertValuesStatement(LongName.unqualified("Orders"), listOf(n("Product"), n("Quantity")),
            listOf(ExpressionInsertValue(ConstantExpression("Tea")), ExpressionInsertValue(one)))
        // A literal 1 is typed Number(1, 0): one digit of precision and no scale.
        assertEquals("{Number(1, 0)}", compile(values)[one].toString())
        assertEquals("INSERT INTO Orders (Product, Quantity)\nVALUES (\"Tea\", 1)", text(values))
        val price = f(null, "Price")
        val insertSelect = InsertSelectStatement(LongName.unqualified("Orders"), listOf(n("Product"), n("Quantity")),
            select(listOf(item(f(null, "Name")), item(price)), listOf(table("Products"))))
        // Read from Products alone, Price has no Null, unlike the right side of the LEFT JOIN in
        // the previous test.
        assertEquals("{Number(76, 38)}", compile(insertSelect)[price].toString())
        assertEquals("INSERT INTO Orders (Product, Quantity)\nSELECT Name AS Name, Price AS Price\nFROM Products AS Products", text(insertSelect))
    }

    @Test
    fun updateAndDeleteLinkFieldsOfTheirTarget() {
        val quantity = f(null, "Quantity")
        // A null alias makes the renderer call the target T and add a FROM clause, as the expected
        // UPDATE text shows.
        val update = UpdateStatement(LongName.unqualified("Orders"), null,
            listOf(SetExpressionsFieldValue(n("Quantity"), ArithmeticExpression(ArithmeticOperation.ADDITION, quantity, ConstantExpression(java.math.BigDecimal.ONE)))),
            emptyList(), CompareExpression(CompareOperator.EQ, f(null, "Product"), ConstantExpression("Tea")))
        // The Quantity read inside the SET expression resolves to the Orders field and is typed
        // without Null.
        assertEquals("{Number(76, 38)}", compile(update)[quantity].toString())
        assertEquals("UPDATE T\nSET Quantity = Quantity + 1\nFROM Orders AS T\nWHERE Product = \"Tea\"", text(update))
        val product = f(null, "Product")
        val delete = DeleteStatement(LongName.unqualified("Orders"), null, emptyList(),
            CompareExpression(CompareOperator.EQ, product, ConstantExpression("Tea")))
        compile(delete)
        // DELETE has no select list, so the field in its WHERE clause is the only place where
        // linking can be checked.
        assertEquals(n("Product"), product.linkedField?.field?.name)
        assertEquals("DELETE T\nFROM Orders AS T\nWHERE Product = \"Tea\"", text(delete))
    }

    @Test
    fun tempTablesCreatedInBatchAreReadByNextStatements() {
        // Wraps the shared provider so temp-table views can be added during the test; each process
        // call below sees the views added by earlier calls, which is how Wide, Totals and Copy
        // become resolvable.
        val viewProvider = DumbTempTablesViewProvider.create(VIEW_PROVIDER, false)
        val facility = exampleFacility(ExampleTypesMapping, viewProvider)
        val create = CreateTempTableStatement(TempTableName(LongName.unqualified("Totals")), listOf(
            RegularFieldDescription(n("Name"), listOf(TypeDescription(G5_TYPE_MAP.string, StringTypeDescriptor.create(Length.Limited.create(10, false)), null)), null),
        ))
        // A string field with Length.Unlimited, the type that the index check below refuses.
        fun unlimited(name: String) = RegularFieldDescription(n(name), listOf(TypeDescription(G5_TYPE_MAP.string, StringTypeDescriptor.create(Length.Unlimited), null)), null)
        val wide = CreateTempTableStatement(TempTableName(LongName.unqualified("Wide")), listOf(unlimited("Note"), unlimited("Memo")))
        // Wide is compiled and its view registered before the index statement, so compiling the
        // index finds the table and reaches the field-type check.
        facility.process(wide) { compile(wide); viewProvider.addView(tableLinker.getTempTableView(mainTypeSystemContext, wide, false), null) }
        val index = CreateIndexStatement(TempTableName(LongName.unqualified("Wide")), listOf(n("Memo")))
        // Only Memo is listed in the index, so although Note has the same unlimited type, the
        // message names Memo together with the English name of the string type.
        assertEquals(messages.index_has_field_with_unsupported_type("Memo", G5_TYPE_MAP.string.getName(LangAlias.English)),
            assertThrows<TreeSqlException> { facility.process(index) { compile(index) } }.tryGetRawMessage())
        val name = f(null, "Name")
        // Three statements run in order: create Totals, copy its Name into Copy through SELECT
        // INTO, then read Copy.
        val batch = Batch(listOf(create, select(listOf(item(f(null, "Name"))), listOf(table("Totals")), into = "Copy"),
            select(listOf(item(name)), listOf(table("Copy")))))
        val types = batch.statements.map { statement ->
            facility.process(statement as IStatement) {
                compile(statement).also {
                    // After compiling, a CREATE TEMPORARY TABLE or a temp-table-creating SELECT
                    // registers its view so the next statement can find the table; any other
                    // statement, such as the final plain SELECT, registers nothing.
                    when (statement) {
                        is CreateTempTableStatement -> viewProvider.addView(tableLinker.getTempTableView(mainTypeSystemContext, statement, false), null)
                        is SelectStatement -> if (statement.isTempTableCreation)
                            viewProvider.addView(tableLinker.getTempTableView(mainTypeSystemContext, statement), null)
                    }
                }
            }
        }
        // The column read from Copy keeps the length 10 declared in Totals through the SELECT INTO
        // and is nullable.
        assertEquals("{String(10) | Null}", types.last()[name].toString())
        // The batch text joins its statements with a semicolon and a newline.
        assertEquals("CREATE TEMPORARY TABLE Totals (Name String(10));\nSELECT Name AS Name\nINTO Copy\nFROM Totals AS Totals;\n" +
            "SELECT Name AS Name\nFROM Copy AS Copy", text(batch))
    }

    @Test
    fun caseBranchesNarrowTheirValuesByTheirConditions() {
        // Builds a fresh node on every call, so each CASE gets its own subtree instead of sharing
        // one node instance.
        fun inFirstDay() = InListExpression(f("P", "Added"), listOf(ConstantExpression(LocalDate.of(2020, 1, 1))))
        val statement = select(listOf(item(CaseExpression.Description.createSimple(inFirstDay(), f("P", "Added"), null), "A"),
            item(CaseExpression.Description.createSimple(LogicalNotExpression(inFirstDay()), f("P", "Added"), null), "B")), listOf(table("Products", "P")))
        // Compiling rewrites only the branch guarded by IN, whose value becomes CAST(P.Added AS
        // Date); under NOT ... IN the value stays P.Added, as the expected text shows.
        compile(statement)
        assertEquals("SELECT CASE WHEN P.Added IN (Date(2020, 1, 1)) THEN CAST(P.Added AS Date) END AS A, " +
            "CASE WHEN NOT P.Added IN (Date(2020, 1, 1)) THEN P.Added END AS B\nFROM Products AS P", text(statement))
    }

    @Test
    fun unknownTableAndUnknownFieldAreReported() {
        // Each case goes through error(), so compile must throw and only the raw message is
        // compared.
        assertEquals(messages.table_not_found(LongName.unqualified("Missing")), error(select(listOf(item(f(null, "Name"))), listOf(table("Missing")))))
        assertEquals(messages.field_not_found("Missing"), error(select(listOf(item(f("P", "Missing"))), listOf(table("Products", "P")))))
        // A missing field inside an expression column of CREATE TEMPORARY TABLE produces the same
        // field_not_found message as one in a select list.
        assertEquals(messages.field_not_found("Missing"), error(CreateTempTableStatement(TempTableName(LongName.unqualified("T")),
            listOf(ExpressionFieldDescription(n("B"), f(null, "Missing"))))))
    }

    @Test
    fun groupingAndSelectListRulesAreChecked() {
        fun products() = listOf(table("Products", "P"))
        // Price is outside GROUP BY, so it is refused in the select list here and in ORDER BY in
        // the next case.
        assertEquals(messages.field_not_in_gorup("Price"), error(select(listOf(item(f("P", "Price"))), products(), groupBy = listOf(f("P", "Name")))))
        assertEquals(messages.field_not_in_gorup("Price"), error(select(listOf(item(f("P", "Name"))), products(),
            groupBy = listOf(f("P", "Name")), orderBy = listOf(f("P", "Price")))))
        // An asterisk without a table qualifier is refused once FROM holds a join of two tables;
        // the join needs no condition to reach this check.
        assertEquals(messages.unqualified_asterisk_supports_only_one_table(), error(select(listOf(AsteriskSelectListItem(null)),
            listOf(JoinFromListItem(table("Products", "P"), table("Orders", "O"), JoinType.INNER, null)))))
        // MAX applied to SUM is refused as a nested aggregate.
        assertEquals(messages.nested_aggregate_functions_not_allowed(), error(select(listOf(item(UnaryAggregateExpression(UnaryAggregateFunction.MAX,
            UnaryAggregateExpression(UnaryAggregateFunction.SUM, f("P", "Price"))))), products())))
    }

    @Test
    fun dmlFieldsAndValuesAreChecked() {
        assertEquals(messages.being_inserted_field_not_found("Missing"), error(InsertValuesStatement(LongName.unqualified("Orders"),
            listOf(n("Missing")), listOf(ExpressionInsertValue(ConstantExpression("Tea"))))))
        // One value is given for two listed fields.
        assertEquals(messages.values_count_not_equals_to_being_inserted_fields_count(), error(InsertValuesStatement(LongName.unqualified("Orders"),
            listOf(n("Product"), n("Quantity")), listOf(ExpressionInsertValue(ConstantExpression("Tea"))))))
        assertEquals(messages.being_updated_field_not_found("Missing"), error(UpdateStatement(LongName.unqualified("Orders"), null,
            listOf(SetExpressionsFieldValue(n("Missing"), ConstantExpression("Tea"))), emptyList(), null)))
        // Assigns a string constant to the numeric Quantity; the message names both the field and
        // the value's type, String.
        assertEquals(messages.incompatible_types_for_field_value("Quantity", "String"), error(UpdateStatement(LongName.unqualified("Orders"), null,
            listOf(SetExpressionsFieldValue(n("Quantity"), ConstantExpression("Tea"))), emptyList(), null)))
        // Inserting only Product leaves Quantity with no value, and the message quotes Quantity as
        // a non-nullable field without a default.
        assertEquals(messages.no_values_provided_for_nonnullable_fields_without_default_value("\"Quantity\""), error(InsertValuesStatement(
            LongName.unqualified("Orders"), listOf(n("Product")), listOf(ExpressionInsertValue(ConstantExpression("Tea"))))))
    }

    @Test
    fun subqueryColumnsKeepTheirTypesAndSeeOuterSources() {
        // The SUM inside the subquery; its type is compared with the outer column that reads it.
        val sum = UnaryAggregateExpression(UnaryAggregateFunction.SUM, f(null, "Price"))
        val total = f("S", "Total")
        val sub = select(listOf(item(f(null, "Name")), item(sum, "Total")), listOf(table("Products")), groupBy = listOf(f(null, "Name")))
        // S is joined to Orders on S.Name, a column known only from the subquery's select list.
        val types = compile(select(listOf(item(total)), listOf(JoinFromListItem(SubQueryFromListItem(sub, n("S")), table("Orders", "O"),
            JoinType.INNER, CompareExpression(CompareOperator.EQ, f("O", "Product"), f("S", "Name"))))))
        // The outer S.Total has the same type domain as the SUM it refers to, so the subquery
        // column passes its type through unchanged.
        assertEquals(types[sum], types[total])
        val outerName = f("P", "Name")
        // The inner query refers to P, which exists only in the outer FROM.
        val inner = select(listOf(item(f("O", "Product"))), listOf(table("Orders", "O")),
            where = CompareExpression(CompareOperator.EQ, f("O", "Product"), outerName))
        val outer = table("Products", "P")
        compile(select(listOf(item(f("P", "Price"))), listOf(outer), where = ExistsExpression(SelectExpressionFragment(inner))))
        // The correlated reference is linked to the outer NamedFromListItem instance that the test
        // built.
        assertEquals(outer, outerName.linkedField?.table)
    }
}
