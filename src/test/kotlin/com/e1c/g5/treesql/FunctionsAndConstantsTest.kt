/*
 * Tests function resolution, function typing, constant folding and the expression optimizer
 * against the example Products view. Most tests build a one-table select with selectFromProducts
 * and pass it to optimize, which runs transformation, validation and optimization in that order
 * inside a facility bound to a namespace context, then compare the rendered text. Which functions
 * are visible depends on that context: Assert resolves in the system context but not in the user
 * context. Other tests call the function registry, the expression validator, the type calculator,
 * the constant computer or helper objects directly.
 */
package com.e1c.g5.treesql

import com.e1c.g5.datalayer.mapping.FieldMapping
import com.e1c.g5.datalayer.mapping.IViewMappingProvider
import com.e1c.g5.datalayer.mapping.ViewMapping
import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.misc.TreeSqlComputationException
import com.e1c.g5.datalayer.misc.TreeSqlValidationException
import com.e1c.g5.datalayer.misc.createDefaultCollator
import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.datalayer.typemirrors.g5.G5_TYPE_MAP
import com.e1c.g5.datalayer.types.G5DateTimeConstraints
import com.e1c.g5.datalayer.types.TypeDomain
import com.e1c.g5.datalayer.types.misc.ns.SystemNamespaceContext
import com.e1c.g5.datalayer.types.misc.ns.UserNamespaceContext
import com.e1c.g5.datalayer.views.IField
import com.e1c.g5.datalayer.views.IMultipleField
import com.e1c.g5.datalayer.views.IView
import com.e1c.g5.datalayer.views.impl.Field
import com.e1c.g5.datalayer.views.impl.FieldData
import com.e1c.g5.datalayer.views.impl.ViewBase
import com.e1c.g5.treesql.ast.expressions.CaseExpression
import com.e1c.g5.treesql.ast.expressions.CastExpression
import com.e1c.g5.treesql.ast.expressions.CompareExpression
import com.e1c.g5.treesql.ast.expressions.CompareOperator
import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.check.LikePatternFragment
import com.e1c.g5.treesql.ast.expressions.logical.LogicalMultiExpression
import com.e1c.g5.treesql.ast.expressions.logical.LogicalNotExpression
import com.e1c.g5.treesql.ast.expressions.logical.LogicalOperator
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.ast.expressions.value.FieldExpression
import com.e1c.g5.treesql.ast.misc.deepCopy
import com.e1c.g5.treesql.ast.statements.ExpressionSelectListItem
import com.e1c.g5.treesql.ast.statements.NamedFromListItem
import com.e1c.g5.treesql.ast.statements.RestrictionMode
import com.e1c.g5.treesql.ast.statements.SelectStatement
import com.e1c.g5.treesql.ast.statements.UnionPart
import com.e1c.g5.treesql.example.ExampleBaseValueConverter
import com.e1c.g5.treesql.example.ExampleEssence
import com.e1c.g5.treesql.example.ExampleTypeMirrorRegistry
import com.e1c.g5.treesql.example.MiniParserFactory
import com.e1c.g5.treesql.example.PRODUCTS
import com.e1c.g5.treesql.example.VIEW_PROVIDER
import com.e1c.g5.treesql.example.exampleFacility
import com.e1c.g5.treesql.example.field
import com.e1c.g5.treesql.example.select
import com.e1c.g5.treesql.example.text
import com.e1c.g5.treesql.internal.lang.computation.hashCodeDbOrder
import com.e1c.g5.treesql.internal.lang.functions.FunctionSignature
import com.e1c.g5.treesql.internal.lang.functions.IFunctionTypeComputationDependencies
import com.e1c.g5.treesql.internal.lang.functions.TreeSqlFunction
import com.e1c.g5.treesql.lang.execution.AssertionHandler
import com.e1c.g5.treesql.lang.execution.G5_TYPES
import com.e1c.g5.treesql.lang.execution.TreeSqlAssertionException
import com.e1c.g5.treesql.lang.execution.createG5FunctionRegistry
import com.e1c.g5.treesql.lang.execution.typesFromViews
import com.e1c.g5.treesql.lang.execution.typesFromViewsG5
import com.e1c.g5.treesql.lang.functions.AssertFunction
import com.e1c.g5.treesql.lang.functions.IExternalFunction
import com.e1c.g5.treesql.lang.functions.SubstringFunction
import com.e1c.g5.treesql.lang.functions.V8SubstringFunctionExpression
import com.e1c.g5.treesql.lang.functions.datetime.DateTimeFunction
import com.e1c.g5.treesql.lang.transformation.GenericLikePatternGenerator
import com.e1c.g5.treesql.lang.transformation.context.getFieldMapping
import com.e1c.g5.treesql.lang.transformation.context.getFunction
import com.e1c.g5rt.bytes.ByteString
import com.e1c.g5rt.types.base.BytesG5Type
import com.e1c.g5rt.types.base.DateG5Type
import com.e1c.g5rt.types.base.NullG5Type
import com.e1c.g5rt.types.base.NumberG5Type
import com.e1c.g5rt.types.base.StringG5Type
import com.e1c.g5rt.types.base.UuidG5Type
import com.e1c.g5rt.types.utils.INamespaceContext
import com.e1c.g5rt.utils.common.LangAlias
import java.math.BigDecimal
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.threeten.bp.DayOfWeek
import org.threeten.bp.Duration
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalDateTime

class FunctionsAndConstantsTest {
    /**
     * Each call builds a new facility over VIEW_PROVIDER with no type mapping; the namespace
     * context controls which functions are visible.
     */
    private fun facility(namespaceContext: INamespaceContext) = exampleFacility(null, VIEW_PROVIDER, namespaceContext)

    /**
     * One select from Products aliased T with ALLOWED restriction; the items have no alias, so the
     * renderer names them Field, Field2 and so on.
     */
    private fun selectFromProducts(where: IExpression?, vararg items: IExpression) = select(UnionPart(
        RestrictionMode.ALLOWED, false, null, items.map { ExpressionSelectListItem(it, null) }.toMutableList(), null,
        mutableListOf(NamedFromListItem(LongName.unqualified("Products"), ShortName.unqualified("T"))),
        where, mutableListOf(), null, mutableListOf()
    ))

    /**
     * The optimizer runs on the transformed and validated tree, and the returned text shows its
     * rewrites.
     */
    private fun optimize(namespaceContext: INamespaceContext, statement: SelectStatement): String =
        facility(namespaceContext).process(statement) {
            initialTransformer.transform(statement)
            astValidator.validate(statement)
            expressionOptimizer.optimize(statement)
            text(statement)
        }

    /**
     * An unqualified call that is not an extension call, as opposed to ext below.
     */
    private fun call(name: String, vararg arguments: IExpression) = FunctionExpression(ShortName.unqualified(name), arguments.toList())

    @Test
    fun registryResolvesNamesOfBothLanguagesAndHonoursVisibility() {
        // The default registry, with no external functions added.
        val registry = createG5FunctionRegistry()
        // Lookup ignores letter case: the lower-case Russian name resolves to DateTimeFunction.
        assertSame(DateTimeFunction, registry.getFunction(UserNamespaceContext, LangAlias.Russian, call("датавремя")))
        // Substring is found as an extension call, while a non-extension search for its English
        // name finds nothing.
        val substring = FunctionExpression(ShortName.unqualified("Подстрока"), listOf(ConstantExpression("abc")), isExtensionCall = true)
        assertSame(SubstringFunction, registry.getFunction(UserNamespaceContext, LangAlias.Russian, substring))
        assertEquals(emptyList<Any>(), registry.find(ShortName.unqualified("Substring"), extension = false))
        // Assert resolves in the system context; in the user context the same call is refused with
        // a not-found message unless the call is marked synthetic.
        assertSame(AssertFunction, registry.getFunction(SystemNamespaceContext, LangAlias.English, call("Assert")))
        val hidden = assertThrows<TreeSqlValidationException> { registry.getFunction(UserNamespaceContext, LangAlias.English, call("Assert")) }
        assertEquals("Функция \"Assert\" не найдена.", hidden.tryGetRawMessage())
        assertSame(AssertFunction, registry.getFunction(UserNamespaceContext, LangAlias.English, call("Assert").also { it.synthetic = true }))
    }

    /**
     * A function in namespace ext whose unqualified English and Russian names are the same as the
     * built-in DateTime's, so the two clash when called without a namespace.
     */
    private object ExternalDateTime : TreeSqlFunction(ShortName.fromParts("ext", "DateTime"), ShortName.fromParts("ext", "ДатаВремя"),
        FunctionSignature(emptyList())), IExternalFunction {
        /**
         * Always typed as a single local date-time domain; its signature takes no parameters.
         */
        override fun getType(dependencies: IFunctionTypeComputationDependencies, node: FunctionExpression): TypeMirrorDomain =
            TypeMirrorDomain.create(dependencies.typeMap, dependencies.typeMap.localDateTime)
    }

    @Test
    fun externalFunctionsJoinTheRegistryAndClashingUnqualifiedNamesAreAmbiguous() {
        // External functions are registered next to the built-in ones.
        val registry = createG5FunctionRegistry(listOf(ExternalDateTime))
        // A qualified name selects one namespace: ext returns the external function and std the
        // built-in one.
        assertSame(ExternalDateTime, registry.getFunction(UserNamespaceContext, LangAlias.English,
            FunctionExpression(ShortName.fromParts("ext", "DateTime"), emptyList())))
        assertSame(DateTimeFunction, registry.getFunction(UserNamespaceContext, LangAlias.English,
            FunctionExpression(ShortName.fromParts("std", "DateTime"), emptyList())))
        // The unqualified Russian name matches both namespaces and is refused; the message lists
        // std before ext.
        val ambiguous = assertThrows<TreeSqlValidationException> { registry.getFunction(UserNamespaceContext, LangAlias.Russian, call("ДатаВремя")) }
        assertEquals("Неоднозначный вызов функции \"ДатаВремя\", возможные пространства имен: \"std\", \"ext\"", ambiguous.tryGetRawMessage())
    }

    @Test
    fun functionCallsAreTypedAndBadArgumentsReported() {
        // Parses expression text through MiniParserFactory and checks it against a FROM list; the
        // tests cast the result to Success, which carries a type domain, or to Error, which
        // carries a message.
        val validator = ExpressionValidator(MiniParserFactory, VIEW_PROVIDER, ExampleTypeMirrorRegistry, ExampleBaseValueConverter,
            LangAlias.English, DayOfWeek.MONDAY)
        val from = listOf(NamedFromListItem(LongName.unqualified("Products"), ShortName.unqualified("T")))
        val ok = validator.validate("FirstNotNull(T.Added, T.Price)", from) as ExpressionValidator.ValidationResult.Success
        // The result domain combines the argument types, here Date and Number, and holds no Null.
        assertEquals("[std::Date, std::Number]", ok.typeDomain.types.toString())
        assertEquals("Некорректный тип (\"Number\") параметра 1 (\"Date\"). Ожидается тип \"Null | Date\".",
            (validator.validate("DateTime(T.Price)", from) as ExpressionValidator.ValidationResult.Error).message)
        // Passed straight to the type calculator without being part of the compiled statement:
        // Round of 2.345 to scale 2 is typed Number(4, 2).
        val detached = ext("Round", ConstantExpression(BigDecimal("2.345")), ConstantExpression(BigDecimal(2)))
        val statement = selectFromProducts(null)
        assertEquals("{Number(4, 2)}", facility(UserNamespaceContext).process(statement) { typeCalculator.getExpressionType(mainTypeSystemContext, detached).toString() })
        // A CASE whose branches are a string and a byte string, so its domain holds both;
        // Substring from 1 for 2 then limits each to length 2.
        val stringOrBinary = CaseExpression.Description.createSimple(CompareExpression(CompareOperator.EQ, ConstantExpression(BigDecimal.ONE),
            ConstantExpression(BigDecimal.ONE)), ConstantExpression("abcd"), ConstantExpression(ByteString(byteArrayOf(1, 2, 3, 4))))
        val dbSubstring = V8SubstringFunctionExpression(stringOrBinary, ConstantExpression(BigDecimal.ONE), ConstantExpression(BigDecimal(2)))
        assertEquals("{String(2) | Bytes(2)}", facility(UserNamespaceContext).process(selectFromProducts(null)) {
            typeCalculator.getExpressionType(mainTypeSystemContext, dbSubstring).toString() })
        // FirstNotNull requires at least two arguments.
        assertEquals("Некорректное количество параметров. Ожидается не менее 2.", (validator.validate("FirstNotNull(T.Price)", from) as ExpressionValidator.ValidationResult.Error).message)
    }

    @Test
    fun optimizerDropsUnreachableFirstNotNullArgumentsAndFoldsLogic() {
        fun field(name: String) = FieldExpression(ShortName.unqualified("T"), ShortName.unqualified(name))
        fun one() = ConstantExpression(BigDecimal.ONE)
        // The condition is (Price > 1 AND NOT 1 = 10) OR (1 = 1 AND NOT NOT Price < 1) OR (Price =
        // 1 OR 1 = 10). The constant parts fold away: NOT 1 = 10 and 1 = 1 are true and drop out
        // of their ANDs, the double NOT cancels, the false 1 = 10 leaves the inner OR, and the
        // nested OR is flattened, leaving three comparisons.
        val where = LogicalMultiExpression.Description.create(LogicalOperator.OR,
            LogicalMultiExpression.Description.create(LogicalOperator.AND, CompareExpression(CompareOperator.GREATER, field("Price"), one()),
                LogicalNotExpression(CompareExpression(CompareOperator.EQ, one(), ConstantExpression(BigDecimal.TEN)))),
            LogicalMultiExpression.Description.create(LogicalOperator.AND, CompareExpression(CompareOperator.EQ, one(), one()),
                LogicalNotExpression(LogicalNotExpression(CompareExpression(CompareOperator.LESS, field("Price"), one())))),
            LogicalMultiExpression.Description.create(LogicalOperator.OR, CompareExpression(CompareOperator.EQ, field("Price"), one()),
                CompareExpression(CompareOperator.EQ, one(), ConstantExpression(BigDecimal.TEN))))
        // As the expected text shows, arguments after one that cannot be null are unreachable:
        // Name is dropped after Price, and the second call, whose first argument is Price, becomes
        // just T.Price.
        assertEquals("SELECT ALLOWED FirstNotNull(T.Added, T.Price) AS Field, T.Price AS Field2\nFROM Products AS T\nWHERE T.Price > 1 OR T.Price < 1 OR T.Price = 1",
            optimize(UserNamespaceContext, selectFromProducts(where,
            call("FirstNotNull", field("Added"), field("Price"), field("Name")), call("FirstNotNull", field("Price"), field("Added")))))
    }

    /**
     * Its toField returns an IMultipleField; the Uuid type it declares is absent from the expected
     * set below.
     */
    private class LinesData : FieldData(ShortName.unqualified("Lines"), ShortName.unqualified("Lines"), TypeDomain(setOf(UuidG5Type), 0)) {
        override fun toField(view: IView): IField = object : Field(view, this), IMultipleField {}
    }

    @Test
    fun typeUniverseTakesSingleFieldTypesOnce() {
        // A view with a Code field of Number or Bytes plus the multiple Lines field.
        val withLines = object : ViewBase(listOf(field("Code", NumberG5Type, BytesG5Type), LinesData())) {}
        // The given Number plus the single fields' types from both views, each once; Uuid from
        // Lines is left out, and String, Date and Null appear although withLines declares none of
        // them.
        assertEquals(setOf(NumberG5Type, BytesG5Type, StringG5Type, DateG5Type, NullG5Type), typesFromViews(listOf(NumberG5Type), listOf(withLines, PRODUCTS)))
        // For this view the G5 variant returns exactly the G5_TYPES set.
        assertEquals(G5_TYPES.toSet(), typesFromViewsG5(listOf(withLines)))
    }

    /**
     * Marks the call as an extension call, the form in which most catalogue functions below are
     * resolved.
     */
    private fun ext(name: String, vararg arguments: IExpression) =
        FunctionExpression(ShortName.unqualified(name), arguments.toList(), isExtensionCall = true)

    @Test
    fun catalogueFunctionsOfConstantsFoldToTheirValues() {
        // 2020-03-05 13:45:10; each check gets its own deepCopy, so no node sits in two places of
        // the tree.
        val moment = ConstantExpression(LocalDateTime.of(2020, 3, 5, 13, 45, 10))
        fun eq(left: IExpression, right: Any) = CompareExpression(CompareOperator.EQ, left, ConstantExpression(right))
        fun n(value: String) = ConstantExpression(BigDecimal(value))
        // Every comparison of constants must fold to TRUE. Worked values: 5 March 2020 minus 5
        // days is 29 February because 2020 is a leap year; DayOfYear is 31 + 29 + 5 = 65;
        // Substring("abcdef", 2, 3) gives "c", so indexes start at 0 and the end is exclusive, and
        // from 4 it gives "ef"; Round 2.345 to 2 gives 2.35, Trunc to 1 gives 2.3, and IntPart of
        // -2.7 gives -2; the quarter ending in March ends on the 31st at MAX_G5_TIME.
        val checks = listOf(
            eq(call("DateTime", ConstantExpression(LocalDate.of(2020, 3, 5))), LocalDateTime.of(2020, 3, 5, 0, 0)),
            eq(ext("StartOfMonth", moment.deepCopy()), LocalDateTime.of(2020, 3, 1, 0, 0)),
            eq(ext("EndOfQuarter", moment.deepCopy()), LocalDateTime.of(LocalDate.of(2020, 3, 31), G5DateTimeConstraints.MAX_G5_TIME)),
            eq(ext("StartOfHour", moment.deepCopy()), LocalDateTime.of(2020, 3, 5, 13, 0)),
            eq(ext("AddMonths", moment.deepCopy(), n("11")), LocalDateTime.of(2021, 2, 5, 13, 45, 10)),
            eq(ext("AddDays", moment.deepCopy(), n("-5")), LocalDateTime.of(2020, 2, 29, 13, 45, 10)),
            eq(ext("WithYear", moment.deepCopy(), n("2021")), LocalDateTime.of(2021, 3, 5, 13, 45, 10)),
            eq(ext("DayOfYear", moment.deepCopy()), BigDecimal("65")),
            eq(ext("Substring", ConstantExpression("abcdef"), n("2"), n("3")), "c"),
            eq(ext("Substring", ConstantExpression("abcdef"), n("4")), "ef"),
            eq(ext("Length", ConstantExpression("abc")), BigDecimal("3")),
            eq(ext("Round", n("2.345"), n("2")), BigDecimal("2.35")),
            eq(call("Trunc", n("2.345"), n("1")), BigDecimal("2.3")),
            eq(ext("IntPart", n("-2.7")), BigDecimal("-2")),
            eq(ext("ReplaceNull", ConstantExpression(null), n("1")), BigDecimal.ONE),
            eq(call("FirstNotNull", ConstantExpression(null), n("2"), n("3")), BigDecimal("2")),
        )
        // Builds the expected list "TRUE AS Field, TRUE AS Field2, …" with one entry per check,
        // separated by a comma and space.
        val allTrue = checks.indices.joinToString { "TRUE AS Field" + if (it == 0) "" else "${it + 1}" }
        assertEquals("SELECT ALLOWED $allTrue\nFROM Products AS T", optimize(SystemNamespaceContext, selectFromProducts(null, *checks.toTypedArray())))
        // Computes one select item's constant value after transformation and validation but
        // without the optimizer; the cast fails if the computer does not return Computed.
        fun folded(call: IExpression) = selectFromProducts(null, call).let { statement ->
            facility(SystemNamespaceContext).process(statement) {
                initialTransformer.transform(statement)
                astValidator.validate(statement)
                // Reads the item back from the statement after transformation instead of using the
                // node that was passed in.
                val item = (statement.unionParts[0].selectList[0] as ExpressionSelectListItem).expression
                (virtualViewProcessor.constComputer.compute(item, false) as ComputationResult.Computed).result
            }
        }
        // 1 June 2024 is a Saturday and prints as DayOfWeek(6), so Monday counts as 1.
        assertEquals("std::DayOfWeek(6)", folded(ext("DayOfWeek", ConstantExpression(LocalDate.of(2024, 6, 1)))).toString())
        // A null hour count makes AddHours fold to null.
        assertEquals(null, folded(ext("AddHours", ConstantExpression(Duration.ofHours(1)), ConstantExpression(null))))
        val collator = createDefaultCollator()
        // 1.0 and 1.00 differ only in scale and get the same hash under the database ordering.
        assertEquals(BigDecimal("1.0").hashCodeDbOrder(collator), BigDecimal("1.00").hashCodeDbOrder(collator))
    }

    @Test
    fun extensionCallsBreakingTheSignatureAreReported() {
        // Returns the raw message of the validation error that optimize throws in the user
        // context.
        fun failure(call: IExpression) =
            assertThrows<TreeSqlValidationException> { optimize(UserNamespaceContext, selectFromProducts(null, call)) }.tryGetRawMessage()
        // AddDays called on a string receiver; the message lists the types the receiver may have.
        assertEquals("Функция не может быть вызвана через точку от типа \"String\". Ожидается тип \"Null | Date | DateTime | Duration\".",
            failure(ext("AddDays", ConstantExpression("abc"), ConstantExpression(BigDecimal.ONE))))
        val price = FieldExpression(ShortName.unqualified("T"), ShortName.unqualified("Price"))
        // Numbering starts after the receiver: Scale, the second argument, is parameter 1, and it
        // must be a constant.
        assertEquals("В качестве значения параметра 1 (\"Scale\") допускается использовать только константные выражения.",
            failure(ext("Round", price, price.deepCopy())))
        val name = FieldExpression(ShortName.unqualified("T"), ShortName.unqualified("Name"))
        assertEquals("В качестве значения параметра 1 (\"StartIndex\") допускается использовать только константные выражения.",
            failure(ext("Substring", name, price.deepCopy())))
        // EndIndex, the third argument, is parameter 2.
        assertEquals("В качестве значения параметра 2 (\"EndIndex\") допускается использовать только константные выражения.",
            failure(ext("Substring", name.deepCopy(), ConstantExpression(BigDecimal.ONE), price.deepCopy())))
        // GetType's second argument is a comparison involving a field, so it is not constant and
        // is refused.
        assertEquals("В качестве значения параметра 1 (\"NullTypeIsNull\") допускается использовать только константные выражения.",
            failure(ext("GetType", FieldExpression(ShortName.unqualified("T"), ShortName.unqualified("Added")),
                CompareExpression(CompareOperator.GREATER, price.deepCopy(), ConstantExpression(BigDecimal.ONE)))))
    }

    @Test
    fun fieldMappingIsFoundByViewAndFieldName() {
        // A single mapping entry that maps the NUMBER essence to the column PRICE_N.
        val price = FieldMapping(listOf(mapOf(ExampleEssence.NUMBER to "PRICE_N")))
        val provider = object : IViewMappingProvider {
            // Every view maps, under its upper-cased name, only Price; getFieldMapping looks the
            // entry up by the field's view and field name.
            override fun getMapping(viewName: LongName) = ViewMapping(viewName.fullName.uppercase(), mapOf(ShortName.unqualified("Price") to price))
        }
        assertSame(price, provider.getFieldMapping(PRODUCTS.getField(ShortName.unqualified("Price"))))
        // Name has no entry, so the lookup throws with both the field and the view named in the
        // message.
        assertEquals("Field Name (Products) mapping not found", assertThrows<IllegalArgumentException> { provider.getFieldMapping(PRODUCTS.getField(ShortName.unqualified("Name"))) }.message)
        val unnamed = object : ViewBase(listOf(field("Price", NumberG5Type))) {}
        // A field whose view is an anonymous ViewBase rather than PRODUCTS also throws, even
        // though Price has an entry.
        assertThrows<IllegalArgumentException> { provider.getFieldMapping(unnamed.getField(ShortName.unqualified("Price"))) }
    }

    @Test
    fun optimizerCutsDecidedCaseAlternativesAndRedundantCasts() {
        fun price() = FieldExpression(ShortName.unqualified("T"), ShortName.unqualified("Price"))
        fun n(value: Int) = ConstantExpression(BigDecimal(value))
        fun eq(left: IExpression, right: IExpression) = CompareExpression(CompareOperator.EQ, left, right)
        // 1 = 2 is false, so that alternative is dropped; Price = 1 is undecided and stays; 1 = 1
        // is true, so its value 3 becomes the ELSE and everything after it, including ELSE 5, is
        // cut. The result is CASE WHEN T.Price = 1 THEN 2 ELSE 3 END.
        val decided = CaseExpression(null, mutableListOf(CaseExpression.Alternative(eq(n(1), n(2)), n(1)),
            CaseExpression.Alternative(eq(price(), n(1)), n(2)), CaseExpression.Alternative(eq(n(1), n(1)), n(3)),
            CaseExpression.Alternative(eq(price(), n(2)), n(4))), n(5))
        // The cast of Price to decimal is removed and renders as T.Price.
        val cast = CastExpression(price(), G5_TYPE_MAP.decimal, null)
        // Comparing the CASE with 10 becomes an OR of the conditions whose value is 10:
        // alternatives 1 and 3 qualify, while 20 and ELSE 30 do not.
        val where = eq(CaseExpression(null, mutableListOf(CaseExpression.Alternative(eq(price(), n(1)), n(10)),
            CaseExpression.Alternative(eq(price(), n(2)), n(20)), CaseExpression.Alternative(eq(price(), n(3)), n(10))), n(30)), n(10))
        assertEquals("SELECT ALLOWED CASE WHEN T.Price = 1 THEN 2 ELSE 3 END AS Field, T.Price AS Field2\nFROM Products AS T\nWHERE T.Price = 1 OR T.Price = 3",
            optimize(UserNamespaceContext, selectFromProducts(where, decided, cast)))
    }

    @Test
    fun failedAssertionOfConstantsBecomesAnExecutionException() {
        // The false constant condition 1 = 10 makes Assert fail during optimization in the system
        // context, raising TreeSqlAssertionException with the given text.
        val assert = call("Assert", CompareExpression(CompareOperator.EQ, ConstantExpression(BigDecimal.ONE), ConstantExpression(BigDecimal.TEN)),
            ConstantExpression("one is not ten"))
        val where = CompareExpression(CompareOperator.EQ, assert, ConstantExpression(true))
        val e = assertThrows<TreeSqlAssertionException> { optimize(SystemNamespaceContext, selectFromProducts(where, ConstantExpression(BigDecimal.ONE))) }
        assertEquals("Нарушено ограничение: one is not ten.", e.message)
        // GuardedValue with a false condition and a JSON message of type DATA raises
        // TreeSqlComputationException instead, and its text comes from the JSON message field.
        val guarded = call("GuardedValue", CompareExpression(CompareOperator.EQ, ConstantExpression(BigDecimal.ONE), ConstantExpression(BigDecimal.TEN)),
            ConstantExpression("{\"message\":\"too long\",\"type\":\"DATA\"}"), ConstantExpression(true), ConstantExpression(BigDecimal.ONE))
        val data = assertThrows<TreeSqlComputationException> {
            optimize(SystemNamespaceContext, selectFromProducts(CompareExpression(CompareOperator.EQ, guarded, ConstantExpression(BigDecimal.ONE))))
        }
        assertEquals("Превышен размер данных: too long.", data.message)
    }

    @Test
    fun assertionMessagesAreDecoded() {
        // A plain message passed with false is used as it is.
        assertEquals("Нарушено ограничение: plain.", AssertionHandler.makeExecutionException("plain", false, null).message)
        // With true the text is parsed as JSON: type DATA selects TreeSqlComputationException, and
        // position adds the line and char to the message.
        val data = AssertionHandler.makeExecutionException("""{"message":"Name","type":"DATA","position":{"line":2,"char":5,"startIndex":9,"length":3}}""", true, null)
        assertEquals(TreeSqlComputationException::class, data::class)
        assertEquals("Превышен размер данных (2, 5): Name.", data.message)
        // Without a type the message is the assertion one, with the position placed in front of
        // it.
        val positioned = AssertionHandler.makeExecutionException("""{"message":"m","position":{"line":1,"char":3,"startIndex":2,"length":1}}""", true, null)
        assertEquals("(1, 3): Нарушено ограничение: m.", positioned.message)
    }

    @Test
    fun likePatternFragmentsAreEscapedByPosition() {
        // The literal escapes %, _ and the backslash; AnyChars and OneChar become % and _; inside
        // an enumeration ^, - and ] are escaped, and a true flag adds a leading ^.
        val fragments = listOf(LikePatternFragment.Literal("50%_a\\"), LikePatternFragment.AnyChars, LikePatternFragment.OneChar,
            LikePatternFragment.Enumeration("^a-]", false), LikePatternFragment.Enumeration("a-]", true))
        assertEquals("50\\%\\_a\\\\%_[\\^a\\-\\]][^a\\-\\]]", GenericLikePatternGenerator.transform(fragments))
        // Each hyphen is escaped on its own.
        assertEquals("[a\\-\\-b]", GenericLikePatternGenerator.transform(listOf(LikePatternFragment.Enumeration("a--b", false))))
        // An empty fragment list gives an empty pattern.
        assertEquals("", GenericLikePatternGenerator.transform(emptyList<Any>()))
        // An argument that is not a fragment list is refused with IllegalArgumentException.
        assertThrows<IllegalArgumentException> { GenericLikePatternGenerator.transform("x") }
    }
}
