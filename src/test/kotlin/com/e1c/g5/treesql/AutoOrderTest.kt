/*
 * Tests AutoOrderProcessor.expandAutoOrder, which turns order items over a statement's result
 * columns into the expanded order items used to sort. Each reference expands to its view's
 * default-order attribute followed by the reference itself, while primitives stay as they are. One
 * processor is built over the reference catalog, AllAccess and an empty virtual-view provider. The
 * helpers build selects from Articles aliased A and render each item as its expressions joined by
 * " | " followed by the direction.
 */
package com.e1c.g5.treesql

import com.e1c.g5.datalayer.mapping.NameBasedDbTypeRegistry
import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.misc.createDefaultCollator
import com.e1c.g5.datalayer.types.misc.ns.UserNamespaceContext
import com.e1c.g5.treesql.ast.Batch
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.related.ExpressionWithDirection.Direction
import com.e1c.g5.treesql.ast.expressions.value.FieldExpression
import com.e1c.g5.treesql.ast.misc.deepCopy
import com.e1c.g5.treesql.ast.statements.DropStatement
import com.e1c.g5.treesql.ast.statements.ExpressionSelectListItem
import com.e1c.g5.treesql.ast.statements.NamedFromListItem
import com.e1c.g5.treesql.ast.statements.RestrictionMode
import com.e1c.g5.treesql.ast.statements.UnionPart
import com.e1c.g5.treesql.ast.statements.supplementary.TempTableName
import com.e1c.g5.treesql.cursor.AutoOrderProcessor
import com.e1c.g5.treesql.cursor.OrderItem
import com.e1c.g5.treesql.customsource.FakeExternalConnectionsManagerBase
import com.e1c.g5.treesql.example.ExampleBaseValueConverter
import com.e1c.g5.treesql.example.ExampleTypesMapping
import com.e1c.g5.treesql.example.MiniParserFactory
import com.e1c.g5.treesql.example.ReferenceTypeMirrorRegistry
import com.e1c.g5.treesql.example.ReferenceViewProvider
import com.e1c.g5.treesql.example.select
import com.e1c.g5.treesql.example.text
import com.e1c.g5.treesql.g5rt.text.g5RtTextGeneratorFactory
import com.e1c.g5.treesql.internal.lang.schema.FieldExpressionProvider
import com.e1c.g5.treesql.lang.execution.AllAccess
import com.e1c.g5.treesql.lang.execution.createG5FunctionRegistry
import com.e1c.g5.treesql.virtualview.CompoundVirtualViewProcessingProvider
import com.e1c.g5rt.utils.common.LangAlias
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.threeten.bp.DayOfWeek

class AutoOrderTest {
    /**
     * The same collator, function registry and virtual-view provider go to both the processor and
     * its FieldExpressionProvider, so both see the same functions and views.
     */
    private val processor = run {
        val collator = createDefaultCollator()
        val registry = createG5FunctionRegistry()
        val virtualViews = CompoundVirtualViewProcessingProvider(emptyList())
        AutoOrderProcessor(
            collator, ExampleTypesMapping, ReferenceTypeMirrorRegistry, FakeExternalConnectionsManagerBase,
            NameBasedDbTypeRegistry(ReferenceTypeMirrorRegistry), ExampleBaseValueConverter, ReferenceViewProvider, virtualViews,
            AllAccess, LangAlias.English, false,
            FieldExpressionProvider(
                collator, LangAlias.English, true, ExampleTypesMapping, ReferenceTypeMirrorRegistry, virtualViews, ExampleBaseValueConverter,
                AllAccess, registry,
                MiniParserFactory.create(ReferenceTypeMirrorRegistry, UserNamespaceContext, null, LangAlias.English, false, false),
                g5RtTextGeneratorFactory, DayOfWeek.MONDAY, false, false
            ),
            registry, g5RtTextGeneratorFactory, DayOfWeek.MONDAY, false
        )
    }

    /**
     * Always qualified with A, the alias part gives Articles in these tests.
     */
    private fun field(name: String) = FieldExpression(ShortName.unqualified("A"), ShortName.unqualified(name))

    /**
     * The single select item is always named Value. Passing into turns the part into a SELECT INTO
     * that creates that temp table.
     */
    private fun part(view: String, alias: String, item: IExpression, into: String? = null) = UnionPart(
        RestrictionMode.ALLOWED, false, null, mutableListOf(ExpressionSelectListItem(item, ShortName.unqualified("Value"))),
        into?.let { TempTableName(LongName.unqualified(it)) },
        mutableListOf(NamedFromListItem(LongName.unqualified(view), ShortName.unqualified(alias))), null, mutableListOf(), null, mutableListOf()
    )

    private fun selectFromArticles(item: IExpression) = select(part("Articles", "A", item))

    private fun List<OrderItem>.text() = map { item ->
        item.expressions.joinToString(" | ") { text(it) } + " " + item.direction
    }

    @Test
    fun referencesAreOrderedByTheDefaultOrderOfTheirViews() {
        // Category expands to its Title, then itself, both keeping DESC. Owner may reference more
        // than one type, so its Title is taken through CASE ... REFS Categories, with the owner
        // itself as the fallback. Code is primitive and stays one item.
        val order = processor.expandAutoOrder(selectFromArticles(field("Code")), listOf(
            OrderItem(listOf(field("Category")), Direction.DESC),
            OrderItem(listOf(field("Owner")), Direction.ASC),
            OrderItem(listOf(field("Code")), Direction.ASC),
        ))
        assertEquals(listOf("CAST(A.Category AS CategoryRef).Title DESC", "A.Category DESC",
            "CASE WHEN A.Owner REFS Categories THEN CAST(A.Owner AS CategoryRef).Title ELSE A.Owner END ASC", "A.Owner ASC", "A.Code ASC"),
            order.text())
    }

    @Test
    fun unionPartsWithShorterExpansionsGetNulls() {
        // The item holds one expression per union part. Category yields two expansions and Code
        // only one, so Code's column gets NULL in the second row. The last call shows that an item
        // with one expression against two parts throws IllegalArgumentException.
        val union = select(part("Articles", "A", field("Code")), part("Articles", "A", field("Code")))
        val order = processor.expandAutoOrder(union, listOf(OrderItem(listOf(field("Category"), field("Code")), Direction.ASC)))
        assertEquals(listOf("CAST(A.Category AS CategoryRef).Title | A.Code ASC", "A.Category | NULL ASC"), order.text())
        assertThrows<IllegalArgumentException> { processor.expandAutoOrder(union, listOf(OrderItem(listOf(field("Code")), Direction.ASC))) }
    }

    @Test
    fun batchOrderSeesTheTempTablesCreatedBeforeIt() {
        val temp = FieldExpression(ShortName.unqualified("T"), ShortName.unqualified("Value"))
        // The temp table's Value comes from Category, so ordering by T.Value expands as a category
        // reference. The statement gets a deep copy of temp, and the order item gets temp itself.
        val batch = Batch(listOf(select(part("Articles", "A", field("Category"), into = "Tmp")), select(part("Tmp", "T", temp.deepCopy())),
            DropStatement(TempTableName(LongName.unqualified("Tmp")))))
        assertEquals(listOf("CAST(T.Value AS CategoryRef).Title DESC", "T.Value DESC"), processor.expandAutoOrder(batch, listOf(OrderItem(listOf(temp), Direction.DESC))).text())
        val twoSelects = Batch(listOf(selectFromArticles(field("Code")), selectFromArticles(field("Code"))))
        // A batch with two selects cannot be ordered and throws IllegalStateException.
        assertThrows<IllegalStateException> { processor.expandAutoOrder(twoSelects, listOf(OrderItem(listOf(field("Code")), Direction.ASC))) }
    }
}
