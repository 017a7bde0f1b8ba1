/*
 * Tests how the facility restricts rows by an access control's read predicates, checks privileges
 * and expands virtual views into plain tables. The helpers build statements from parsed
 * expressions. appendRls and expandVirtualViews run the facility's steps in a fixed order,
 * transform first and validate last, and return the statement's text for comparison with the
 * expected query. ExampleAccessControl answers every privilege and predicate question by the
 * view's full name. The module-level VIRTUAL_VIEW_PROVIDER decides which names are virtual views,
 * and the processing provider decides how each one is replaced.
 */
package com.e1c.g5.treesql

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.misc.TreeSqlValidationException
import com.e1c.g5.datalayer.types.misc.ns.UserNamespaceContext
import com.e1c.g5.datalayer.typemirrors.spi.ITypeMirrorRegistry
import com.e1c.g5.datalayer.views.IViewProvider
import com.e1c.g5.datalayer.views.IVirtualView
import com.e1c.g5.datalayer.views.impl.TempTableView
import com.e1c.g5.treesql.ast.expressions.check.ExistsExpression
import com.e1c.g5.treesql.ast.expressions.related.SelectExpressionFragment
import com.e1c.g5.treesql.ast.statements.DeleteStatement
import com.e1c.g5.treesql.ast.statements.ExpressionSelectListItem
import com.e1c.g5.treesql.ast.statements.IFromListItem
import com.e1c.g5.treesql.ast.statements.IStatement
import com.e1c.g5.treesql.ast.statements.JoinFromListItem
import com.e1c.g5.treesql.ast.statements.JoinType
import com.e1c.g5.treesql.ast.statements.NamedFromListItem
import com.e1c.g5.treesql.ast.statements.RestrictionMode
import com.e1c.g5.treesql.ast.statements.SelectStatement
import com.e1c.g5.treesql.ast.statements.UnionPart
import com.e1c.g5.treesql.ast.statements.supplementary.VirtualTableParameter
import com.e1c.g5.treesql.astprocessing.nodeIterator
import com.e1c.g5.treesql.example.ExampleTypeMirrorRegistry
import com.e1c.g5.treesql.example.ExampleVirtualViewProcessingProvider
import com.e1c.g5.treesql.example.MiniParserFactory
import com.e1c.g5.treesql.example.INVOICE_LINES
import com.e1c.g5.treesql.example.ORDERS
import com.e1c.g5.treesql.example.PRODUCTS
import com.e1c.g5.treesql.example.ReferenceTypeMirrorRegistry
import com.e1c.g5.treesql.example.ReferenceViewProvider
import com.e1c.g5.treesql.example.TableView
import com.e1c.g5.treesql.example.VIRTUAL_VIEW_PROVIDER
import com.e1c.g5.treesql.example.exampleFacility
import com.e1c.g5.treesql.example.select
import com.e1c.g5.treesql.example.text
import com.e1c.g5.treesql.lang.execution.AccessControlCachePartition
import com.e1c.g5.treesql.lang.execution.IAccessControl
import com.e1c.g5.treesql.lang.execution.ProtectionPredicate
import com.e1c.g5.treesql.lang.execution.TreeSqlAccessDeniedException
import com.e1c.g5.treesql.lang.execution.ViewOperation
import com.e1c.g5.treesql.lang.execution.checkPrivilegeGranted
import com.e1c.g5.treesql.lang.parameters.ParameterMetaContainer
import com.e1c.g5.treesql.virtualview.IVirtualViewProcessing
import com.e1c.g5.treesql.virtualview.IVirtualViewProcessingProvider
import com.e1c.g5rt.types.IG5Type
import com.e1c.g5rt.utils.common.LangAlias
import java.math.BigDecimal
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class AccessAndVirtualViewsTest {
    /**
     * The same alias is used by the parser and by every privilege check, so messages and parsing
     * agree on one language.
     */
    private val english = LangAlias.English
    private val parser = MiniParserFactory.create(ExampleTypeMirrorRegistry, UserNamespaceContext, null, english, false, false)

    private fun name(text: String) = ShortName.unqualified(text)

    private fun expr(text: String) = parser.parseExpression(text)

    /**
     * Each extra string is parsed and appended as a VirtualTableParameter in the given order. For
     * example, table("CheapProducts", "C", "2 * 50") yields one item with one parameter.
     */
    private fun table(view: String, alias: String, vararg parameters: String) =
        NamedFromListItem(LongName.unqualified(view), name(alias)).also { item ->
            parameters.forEach { item.parameters += VirtualTableParameter(expr(it)) }
        }

    /**
     * Builds a one-part select with one unaliased select item. Several FROM items print as INNER
     * JOIN ... ON TRUE, and the expected texts show the column alias taken from the field, as in
     * "T.Name AS Name". The mode defaults to ALLOWED, which the RLS tests rely on.
     */
    private fun select(select: String, vararg from: IFromListItem, where: String? = null, mode: RestrictionMode = RestrictionMode.ALLOWED) =
        select(UnionPart(mode, false, null, listOf(ExpressionSelectListItem(expr(select), null)), null,
            from.toList(), where?.let(::expr), emptyList(), null, emptyList()))

    /** The caller's access control: rights on all views but [refused]; [predicates] restrict rows of some views. */
    private class ExampleAccessControl(
        private val predicates: Map<String, ProtectionPredicate>,
        private val arguments: Map<ShortName, Any> = emptyMap(),
        private val refused: Set<String> = emptySet(),
    ) : IAccessControl {
        // The operation is ignored. Only the name decides, so refusing "Products" refuses every
        // operation on it.
        override fun isPrivilegeGranted(view: LongName, operation: ViewOperation) = view.fullName !in refused
        // getValue throws for a view that has no entry; hasReadPredicate is the way to ask whether
        // one exists.
        override fun getReadPredicate(view: LongName) = predicates.getValue(view.fullName)
        override fun hasReadPredicate(view: LongName) = view.fullName in predicates
        // Keys here are plain names. appendRls moves them into the rls namespace before the
        // statement is processed.
        override fun getReadPredicateArguments() = arguments
        override fun getCachePartition() = AccessControlCachePartition.REGULAR
    }

    /**
     * Unless overridden, the facility sees the virtual-view catalog, the example processings and
     * the example type registry.
     */
    private fun facility(
        accessControl: IAccessControl?,
        viewProvider: IViewProvider = VIRTUAL_VIEW_PROVIDER,
        virtualViewProcessingProvider: IVirtualViewProcessingProvider = ExampleVirtualViewProcessingProvider,
        typeMirrorRegistry: ITypeMirrorRegistry<IG5Type> = ExampleTypeMirrorRegistry,
    ) = exampleFacility(null, viewProvider, typeMirrorRegistry = typeMirrorRegistry, virtualViews = virtualViewProcessingProvider,
        accessControl = accessControl)

    /** Transforms [statement], appends the read predicates of [accessControl] and validates the result, as the executor does. */
    private fun appendRls(statement: IStatement, accessControl: IAccessControl?, references: Boolean = false): String {
        // Each predicate argument is re-keyed under "rls". For example, MaxPrice becomes
        // rls::MaxPrice, which matches the &rls::MaxPrice the predicates turn into. With a null
        // access control the container stays empty.
        val rlsArguments = ParameterMetaContainer().apply {
            attach(accessControl?.getReadPredicateArguments().orEmpty().mapKeys { ShortName.fromParts("rls", it.key.namePlain) })
        }
        // The reference provider and registry are needed for Articles and Categories, which the
        // default catalog is not used for here.
        val facility = if (references) facility(accessControl, ReferenceViewProvider, typeMirrorRegistry = ReferenceTypeMirrorRegistry)
            else facility(accessControl)
        // Predicates are appended only after the initial transform, and the validator sees the
        // statement with them already added.
        facility.process(statement, rlsArguments) {
            initialTransformer.transform(statement)
            rlsPredicateAppender.append(statement)
            astValidator.validate(statement)
        }
        return text(statement)
    }

    /** Transforms [statement], expands the virtual views of its FROM lists and validates the result, as the executor does. */
    private fun expandVirtualViews(statement: SelectStatement, provider: IVirtualViewProcessingProvider): String {
        // No access control is given, so only the virtual-view step changes the statement.
        facility(null, virtualViewProcessingProvider = provider).process(statement) {
            initialTransformer.transform(statement)
            // The walk goes in reverse, and the iterator itself is passed to the processor
            // together with the node.
            val iterator = statement.nodeIterator(reverse = true)
            while (iterator.hasNext()) {
                val node = iterator.next()
                // Names are resolved through VIRTUAL_VIEW_PROVIDER whatever provider was passed;
                // the provider argument only chooses the processing. Items that are not named, or
                // that do not resolve to an IVirtualView, are skipped.
                val view = (node as? NamedFromListItem)?.let { VIRTUAL_VIEW_PROVIDER.getView(it.name) } as? IVirtualView ?: continue
                virtualViewProcessor.process(node, view, iterator)
            }
            astValidator.validate(statement)
        }
        return text(statement)
    }

    /**
     * Products rows are limited by P.Price < &MaxPrice with MaxPrice = 100. P is the predicate's
     * own alias, which gets replaced by each table's alias.
     */
    private val cheapProductsOnly = ExampleAccessControl(
        mapOf("Products" to ProtectionPredicate(expr("P.Price < &MaxPrice"), name("P"))), mapOf(name("MaxPrice") to BigDecimal(100)))

    @Test
    fun readPredicateIsAppendedToEachTableWithItsParametersInRlsNamespace() {
        // Two Products items each get their own copy of the predicate, T.Price and U.Price, ANDed
        // after the existing WHERE.
        val statement = select("T.Name", table("Products", "T"), table("Products", "U"), where = "T.Name <> U.Name")
        assertEquals("SELECT ALLOWED T.Name AS Name\nFROM Products AS T INNER JOIN Products AS U ON TRUE\n" +
            "WHERE T.Name <> U.Name AND T.Price < &rls::MaxPrice AND U.Price < &rls::MaxPrice",
            appendRls(statement, cheapProductsOnly))
        // The delete has no alias, yet the expected text shows one added as T. The predicate
        // refers to it, while the unqualified Price > 1 stays as written.
        val delete = DeleteStatement(LongName.unqualified("Products"), null, emptyList(), expr("Price > 1"))
        assertEquals("DELETE T\nFROM Products AS T\nWHERE Price > 1 AND T.Price < &rls::MaxPrice", appendRls(delete, cheapProductsOnly))
    }

    @Test
    fun tableInsideReadPredicateIsRealiasedApartFromTheQuerysTables() {
        // The predicate's subquery also uses alias T, which would clash with the query's T. The
        // expected text renames it to RT and maps P.Name to the query's T.Name. Its "1" select
        // item gets the alias Field.
        val exists = ExistsExpression(SelectExpressionFragment(select("1", table("Orders", "T"), where = "T.Product = P.Name")))
        val withOrders = ExampleAccessControl(mapOf("Products" to ProtectionPredicate(exists, name("P"))))
        assertEquals("SELECT ALLOWED T.Name AS Name\nFROM Products AS T\n" +
            "WHERE EXISTS (SELECT ALLOWED 1 AS Field\n    FROM Orders AS RT\n    WHERE RT.Product = T.Name)",
            appendRls(select("T.Name", table("Products", "T")), withOrders))
    }

    @Test
    fun attributesAreResolvedByJoinsWithReadRightCheckedOnlyForTheUsersOwn() {
        // The predicate reads A.Category.Title while Categories itself is refused. The expected
        // text shows the attribute resolved by a LEFT JOIN to Categories with no refusal. The same
        // attribute written in the user's own select list, resolved below, raises
        // TreeSqlAccessDeniedException.
        val byCategory = ExampleAccessControl(mapOf("Articles" to ProtectionPredicate(expr("A.Category.Title <> \"Secret\""), name("A"))),
            refused = setOf("Categories"))
        assertEquals("SELECT ALLOWED T.Code AS Code\nFROM Articles AS T LEFT JOIN Categories AS GT ON T.Category = GT.Ref\n" +
            "WHERE GT.Title <> \"Secret\"", appendRls(select("T.Code", table("Articles", "T")), byCategory, references = true))
        val statement = select("T.Category.Title", table("Articles", "T"))
        val error = assertThrows<TreeSqlAccessDeniedException> {
            facility(byCategory, ReferenceViewProvider, typeMirrorRegistry = ReferenceTypeMirrorRegistry).process(statement) {
                initialTransformer.transform(statement)
                attributeResolver.resolve(mainTypeSystemContext, statement)
            }
        }
        assertEquals("Не достаточно прав для чтения реквизита \"Categories.Title\".", error.message)
    }

    @Test
    fun tablePartIsRestrictedByThePredicateOfItsTable() {
        // The table part Invoices.Lines takes the Invoices predicate, with I.Ref mapped to
        // L.Owner, so I.Ref > 10 becomes L.Owner > 10. A predicate on another column, Customer,
        // cannot be mapped that way and ends in IllegalStateException.
        val ownInvoices = ExampleAccessControl(mapOf("Invoices" to ProtectionPredicate(expr("I.Ref > 10"), name("I"))))
        assertEquals("SELECT ALLOWED L.Product AS Product\nFROM Invoices.Lines AS L\nWHERE L.Owner > 10",
            appendRls(select("L.Product", table("Invoices.Lines", "L")), ownInvoices))
        assertThrows<IllegalStateException> {
            val byCustomer = ExampleAccessControl(mapOf("Invoices" to ProtectionPredicate(expr("I.Customer = \"A\""), name("I"))))
            appendRls(select("L.Product", table("Invoices.Lines", "L")), byCustomer)
        }
    }

    @Test
    fun readPredicateOfOuterJoinedTableGoesToOnAndOnlyAllowedModeIsSupported() {
        // For the outer-joined side of a LEFT JOIN, the predicate is ANDed into ON rather than
        // WHERE, so unmatched Orders rows still appear.
        val left = JoinFromListItem(table("Orders", "O"), table("Products", "T"), JoinType.LEFT, expr("O.Product = T.Name"))
        assertEquals("SELECT ALLOWED O.Quantity AS Quantity\n" +
            "FROM Orders AS O LEFT JOIN Products AS T ON O.Product = T.Name AND T.Price < &rls::MaxPrice",
            appendRls(select("O.Quantity", left), cheapProductsOnly))
        // Under FULL JOIN the restricted table becomes a subquery with the predicate in its WHERE.
        // The subquery selects Name and Price, the columns the query uses.
        val full = JoinFromListItem(table("Orders", "O"), table("Products", "T"), JoinType.FULL, expr("O.Product = T.Name"))
        assertEquals("SELECT ALLOWED T.Price AS Price\n" +
            "FROM Orders AS O FULL JOIN (SELECT ALLOWED T.Name AS Name, T.Price AS Price\n" +
            "    FROM Products AS T\n" +
            "    WHERE T.Price < &rls::MaxPrice) AS T ON O.Product = T.Name",
            appendRls(select("T.Price", full), cheapProductsOnly))
        // Products sits on the inner side of a LEFT JOIN that is itself inside a FULL JOIN, and it
        // is still wrapped as a subquery.
        val leftInFull = JoinFromListItem(JoinFromListItem(table("Products", "T"), table("Orders", "O"), JoinType.LEFT, expr("O.Product = T.Name")),
            table("Orders", "Q"), JoinType.FULL, expr("Q.Product = T.Name"))
        assertEquals("SELECT ALLOWED T.Price AS Price\n" +
            "FROM (SELECT ALLOWED T.Name AS Name, T.Price AS Price\n" +
            "    FROM Products AS T\n" +
            "    WHERE T.Price < &rls::MaxPrice) AS T LEFT JOIN Orders AS O ON O.Product = T.Name FULL JOIN Orders AS Q ON Q.Product = T.Name",
            appendRls(select("T.Price", leftInFull), cheapProductsOnly))
        // A null access control leaves the statement unchanged apart from the initial transform.
        assertEquals("SELECT ALLOWED T.Name AS Name\nFROM Products AS T", appendRls(select("T.Name", table("Products", "T")), null))
        assertThrows<UnsupportedOperationException> {
            // Appending predicates to a DEFAULT-mode select fails; only ALLOWED is handled.
            appendRls(select("T.Name", table("Products", "T"), mode = RestrictionMode.DEFAULT), cheapProductsOnly)
        }
    }

    @Test
    fun privilegeIsRefusedWithMessageExceptOnTempTablesAndValueSources() {
        // ORDERS is not refused, so the first check passes. INVOICE_LINES is refused even though
        // only "Invoices" is in the set, which shows a table part is checked under its owner,
        // while the message still names "Invoices.Lines". Temp and &Rows pass even though their
        // names are in the set.
        val refusing = ExampleAccessControl(emptyMap(), refused = setOf("Products", "Invoices", "Temp", "&Rows"))
        refusing.checkPrivilegeGranted(ORDERS, ViewOperation.UPDATE, null, english)
        val error = assertThrows<TreeSqlAccessDeniedException> {
            refusing.checkPrivilegeGranted(PRODUCTS, ViewOperation.UPDATE, null, english)
        }
        assertEquals("Недостаточно прав для выполнения операции \"Update\" с таблицей \"Products\".", error.message)
        val tablePartError = assertThrows<TreeSqlAccessDeniedException> {
            refusing.checkPrivilegeGranted(INVOICE_LINES, ViewOperation.READ, null, english)
        }
        assertEquals("Недостаточно прав для выполнения операции \"Read\" с таблицей \"Invoices.Lines\".", tablePartError.message)
        refusing.checkPrivilegeGranted(TempTableView(LongName.unqualified("Temp"), emptyList()), ViewOperation.READ, null, english)
        refusing.checkPrivilegeGranted(TableView(LongName.unqualified("&Rows"), emptyList()), ViewOperation.READ, null, english)
    }

    @Test
    fun virtualViewBecomesTableWithPredicate() {
        // The parameter 2 * 50 is computed to the constant 100 in the resulting WHERE.
        val statement = select("C.Name", table("CheapProducts", "C", "2 * 50"))
        assertEquals("SELECT ALLOWED C.Name AS Name\nFROM Products AS C\nWHERE C.Price < 100",
            expandVirtualViews(statement, ExampleVirtualViewProcessingProvider))
    }

    @Test
    fun virtualViewInInnerJoinGetsPredicateInWhereButNotInFullJoinAndUnknownProcessingIsRefused() {
        // A parameter that depends on another table, O.Quantity * 10, stays as an expression. In
        // an inner join the predicate goes to WHERE.
        val join = JoinFromListItem(table("Orders", "O"), table("CheapProducts", "C", "O.Quantity * 10"), JoinType.INNER,
            expr("O.Product = C.Name"))
        assertEquals("SELECT ALLOWED O.Quantity AS Quantity\n" +
            "FROM Orders AS O INNER JOIN Products AS C ON O.Product = C.Name\nWHERE C.Price < O.Quantity * 10",
            expandVirtualViews(select("O.Quantity", join), ExampleVirtualViewProcessingProvider))
        // Under FULL JOIN a non-constant parameter is rejected with a validation error that names
        // the MaxPrice parameter.
        val full = JoinFromListItem(table("Orders", "O"), table("CheapProducts", "C", "O.Quantity"), JoinType.FULL,
            expr("O.Product = C.Name"))
        val error = assertThrows<TreeSqlValidationException> {
            expandVirtualViews(select("O.Quantity", full), ExampleVirtualViewProcessingProvider)
        }
        assertEquals("При использовании виртуальной таблица во внешнем соединении допускаются только константные значения параметра \"MaxPrice\"",
            error.message)
        // This provider returns a processing that implements none of the sub-interfaces, and the
        // processor rejects it with UnsupportedOperationException.
        val unknown = object : IVirtualViewProcessingProvider {
            override fun findProcessing(viewName: LongName) = object : IVirtualViewProcessing {}
        }
        assertThrows<UnsupportedOperationException> {
            expandVirtualViews(select("C.Name", table("CheapProducts", "C", "1")), unknown)
        }
    }
}
