/*
 * Tests validation of expressions and statements against the example views, and deduction of
 * parameter types from how a statement uses them. ExpressionValidator checks text against a from
 * list and returns either Success with a type domain or Error with a message.
 * QueryLiteralValidator checks a built statement against the shared parameters and, on success,
 * passes its context and the validated statement to a callback. The helpers unpack these results
 * and fail the test on the wrong kind, and deduce runs a ParameterTypeDeducer inside that
 * callback.
 */
package com.e1c.g5.treesql

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.misc.TextPosition
import com.e1c.g5.datalayer.types.misc.ns.UserNamespaceContext
import com.e1c.g5.treesql.ast.expressions.CaseExpression
import com.e1c.g5.treesql.ast.expressions.CompareExpression
import com.e1c.g5.treesql.ast.expressions.CompareOperator
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.check.ExistsExpression
import com.e1c.g5.treesql.ast.expressions.check.InListExpression
import com.e1c.g5.treesql.ast.expressions.check.InSelectExpression
import com.e1c.g5.treesql.ast.expressions.check.LikeExpression
import com.e1c.g5.treesql.ast.expressions.check.LikePatternFragment
import com.e1c.g5.treesql.ast.expressions.check.LikePatternSource
import com.e1c.g5.treesql.ast.expressions.logical.LogicalMultiExpression
import com.e1c.g5.treesql.ast.expressions.logical.LogicalOperator
import com.e1c.g5.treesql.ast.expressions.related.SelectExpressionFragment
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.ast.expressions.value.FieldExpression
import com.e1c.g5.treesql.ast.expressions.value.ParameterExpression
import com.e1c.g5.treesql.ast.statements.ExpressionSelectListItem
import com.e1c.g5.treesql.ast.statements.IFromListItem
import com.e1c.g5.treesql.ast.statements.NamedFromListItem
import com.e1c.g5.treesql.ast.statements.RestrictionMode
import com.e1c.g5.treesql.ast.statements.SelectStatement
import com.e1c.g5.treesql.ast.statements.UnionPart
import com.e1c.g5.treesql.example.ExampleBaseValueConverter
import com.e1c.g5.treesql.example.ExampleTypeMirrorRegistry
import com.e1c.g5.treesql.example.MiniParserFactory
import com.e1c.g5.treesql.example.VIEW_PROVIDER
import com.e1c.g5.treesql.example.select
import com.e1c.g5.treesql.example.text
import com.e1c.g5.treesql.lang.execution.createG5FunctionRegistry
import com.e1c.g5.treesql.lang.functions.SubstringFunctionExpression
import com.e1c.g5.treesql.lang.parameters.ParameterContainer
import com.e1c.g5.treesql.lang.parameters.TreeSqlParameter
import com.e1c.g5rt.types.IG5Type
import com.e1c.g5rt.types.base.BooleanG5Type
import com.e1c.g5rt.types.base.DateG5Type
import com.e1c.g5rt.types.base.NullG5Type
import com.e1c.g5rt.types.base.NumberG5Type
import com.e1c.g5rt.types.base.StringG5Type
import com.e1c.g5rt.utils.common.LangAlias
import java.math.BigDecimal
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assertions.fail
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.threeten.bp.DayOfWeek

class ValidatorsTest {
    private val expressionValidator = ExpressionValidator(MiniParserFactory, VIEW_PROVIDER, ExampleTypeMirrorRegistry,
        ExampleBaseValueConverter, LangAlias.English, DayOfWeek.MONDAY)

    private val literalValidator = QueryLiteralValidator(MiniParserFactory, VIEW_PROVIDER, ExampleTypeMirrorRegistry,
        ExampleBaseValueConverter, LangAlias.English, DayOfWeek.MONDAY, UserNamespaceContext, null)

    /**
     * These values are bound for every statement test. Unset is left out on purpose so that a test
     * can get a missing-value diagnostic, and Names is the only list value.
     */
    private val parameters = ParameterContainer().apply {
        set(name("MinPrice"), TreeSqlParameter.SingleValue(BigDecimal.TEN))
        set(name("Pattern"), TreeSqlParameter.SingleValue("A%"))
        set(name("Names"), TreeSqlParameter.ListValue(listOf("A", "B")))
        set(name("Start"), TreeSqlParameter.SingleValue(BigDecimal.ONE))
        set(name("Default"), TreeSqlParameter.SingleValue("-"))
        set(name("Flag"), TreeSqlParameter.SingleValue(true))
        set(name("Level"), TreeSqlParameter.SingleValue(BigDecimal.ONE))
    }

    private fun name(text: String) = ShortName.unqualified(text)

    /**
     * A null alias leaves the source unaliased, which one test uses to show that an unqualified
     * field then throws.
     */
    private fun table(view: String, alias: String?) = NamedFromListItem(LongName.unqualified(view), alias?.let { name(it) })

    private fun field(table: String, field: String) = FieldExpression(name(table), name(field))

    private fun field(field: String) = field("T", field)

    private fun parameter(text: String) = ParameterExpression(name(text))

    private fun mirror(type: IG5Type) = ExampleTypeMirrorRegistry.findTypeMirror(type)!!

    /** SELECT <items> FROM <from> WHERE <where> */
    private fun select(items: List<IExpression>, where: IExpression? = null, from: List<IFromListItem> = listOf(table("Products", "T"))) =
        select(UnionPart(RestrictionMode.DEFAULT, false, null, items.map { ExpressionSelectListItem(it, null) }, null,
            from, where, emptyList(), null, emptyList()))

    /**
     * The cast throws ClassCastException if validation succeeded, which fails the test.
     */
    private fun errorOf(result: ExpressionValidator.ValidationResult) = (result as ExpressionValidator.ValidationResult.Error).message

    /**
     * Because fail returns Nothing, the elvis yields either the success value or a failure listing
     * all diagnostics.
     */
    private fun <R : Any> successOf(result: QueryLiteralValidator.Result<R>) =
        (result as? QueryLiteralValidator.Result.Success)?.result ?: fail(result.diagnostics.joinToString { it.message })

    /**
     * single() fails the test unless there is exactly one diagnostic.
     */
    private fun diagnosticOf(result: QueryLiteralValidator.Result<*>) = (result as QueryLiteralValidator.Result.Error).diagnostics.single()

    /**
     * The deducer is built inside the callback because it needs that validation run's type
     * calculator and type system context. It returns deduced types keyed by parameter name.
     */
    private fun deduce(statement: SelectStatement) = successOf(literalValidator.validate(statement, parameters) { context, validated ->
        ParameterTypeDeducer(LangAlias.English, UserNamespaceContext, createG5FunctionRegistry(), VIEW_PROVIDER,
            context.typeCalculator, context.mainTypeSystemContext).deduceParameterTypes(validated)
    })

    @Test
    fun expressionIsTypedOverSourcesOrRefused() {
        // Price is numeric, so Price * 2 + 1 has only the number type, and the validated
        // expression prints back as the same text.
        val good = expressionValidator.validate("T.Price * 2 + 1", listOf(table("Products", "T")))
        assertEquals(setOf(NumberG5Type), (good as ExpressionValidator.ValidationResult.Success).typeDomain.types)
        assertEquals("T.Price * 2 + 1", text(good.expression))
        // An unknown field comes back as Error with a message, not as an exception.
        assertEquals("Поле \"Missing\" не найдено.", errorOf(expressionValidator.validate("T.Missing", listOf(table("Products", "T")))))
    }

    @Test
    fun expressionErrorsAndSourcesAreReported() {
        val from = listOf(table("Products", "T"))
        assertEquals("Таблица запроса с псевдонимом \"X\" не найдена.", errorOf(expressionValidator.validate("X.Price", from)))
        assertEquals("Операция не поддерживает операнды разных типов.", errorOf(expressionValidator.validate("T.Name * 2", from)))
        val nullable = expressionValidator.validate("T.Added", from) as ExpressionValidator.ValidationResult.Success
        // A field that may be null keeps the null type in its domain beside its date type.
        assertEquals(setOf(DateG5Type, NullG5Type), nullable.typeDomain.types)
        // Validating against a from list does not leave the caller's item with a UnionPart as
        // parent.
        assertTrue(from.single().parent !is UnionPart)
        // An unqualified field over an unaliased source throws IllegalArgumentException instead of
        // returning Error.
        assertThrows<IllegalArgumentException> { expressionValidator.validate("Price", listOf(table("Products", null))) }
    }

    @Test
    fun statementValidatesAndReportsErrorPosition() {
        val good = select(listOf(field("Name")), CompareExpression(CompareOperator.GREATER, field("Price"), parameter("MinPrice")))
        assertEquals("SELECT T.Name AS Name\nFROM Products AS T\nWHERE T.Price > &MinPrice",
            successOf(literalValidator.validate(good, parameters) { _, statement -> text(statement as SelectStatement) }))

        // The diagnostic reports the position set on the bad node.
        val bad = field("Missing").apply { position = TextPosition(1, 8, 7, 9) }
        val diagnostic = diagnosticOf(literalValidator.validate(select(listOf(bad)), parameters) { _, _ -> Unit })
        assertEquals(TextPosition(1, 8, 7, 9), diagnostic.position)
        assertEquals("Поле \"Missing\" не найдено.", diagnostic.message)
        assertEquals(QueryLiteralValidator.DiagnosticKind.ERROR, diagnostic.kind)

        // Unset has no value in parameters, so validation fails and reports the error at the
        // parameter node's position.
        val unset = parameter("Unset").apply { position = TextPosition(3, 5, 40, 6) }
        val missing = diagnosticOf(literalValidator.validate(select(listOf(field("Name")),
            CompareExpression(CompareOperator.EQ, field("Name"), unset)), parameters) { _, _ -> Unit })
        assertEquals(TextPosition(3, 5, 40, 6), missing.position)
        assertEquals("Не установлено значение параметра \"Unset\".", missing.message)
    }

    @Test
    fun subqueryPredicatesAreValidated() {
        // Each call builds a new fragment, so EXISTS and IN get separate trees. The inner WHERE
        // compares O.Product with the outer T.Name.
        fun orders() = SelectExpressionFragment(select(listOf(field("O", "Product")),
            CompareExpression(CompareOperator.EQ, field("O", "Product"), field("Name")), listOf(table("Orders", "O"))))
        val statement = select(listOf(field("Name")), LogicalMultiExpression.create(LogicalOperator.AND,
            listOf(ExistsExpression(orders()), InSelectExpression(field("Name"), orders()))))
        val result = literalValidator.validate(statement, parameters) { _, validated -> text(validated as SelectStatement) }
        assertTrue(successOf(result).contains("WHERE EXISTS"))
    }

    @Test
    fun parameterTypesAreDeducedFromComparison() {
        val deduced = deduce(select(listOf(field("Name")), CompareExpression(CompareOperator.GREATER, field("Price"), parameter("MinPrice"))))
        assertEquals(DeducedTypes(setOf(mirror(NumberG5Type)), isList = false), deduced.getValue(name("MinPrice")))
    }

    @Test
    fun parameterTypesAreDeducedFromEachKindOfUse() {
        // A CASE with no operand, whose only THEN is the string Name and whose ELSE is Default.
        val case = CaseExpression(null, mutableListOf(CaseExpression.Alternative(
            CompareExpression(CompareOperator.GREATER, field("Price"), ConstantExpression(BigDecimal.ONE)), field("Name"))), parameter("Default"))
        val substring = SubstringFunctionExpression(name("Substring"), listOf(field("Name"), parameter("Start")))
        val where = LogicalMultiExpression.create(LogicalOperator.AND, listOf(InListExpression(field("Name"), listOf(parameter("Names"))),
            LikeExpression(field("Name"), parameter("Pattern"), null), parameter("Flag")))
        // A CASE with Level as its operand, compared against the constant 1.
        val checked = CaseExpression(parameter("Level"), mutableListOf(CaseExpression.Alternative(ConstantExpression(BigDecimal.ONE), field("Name"))), null)
        val deduced = deduce(select(listOf(case, substring, checked), where))
        // Level takes the number type of the constant it is compared with, and Default takes the
        // string type of the THEN branch it shares a result with.
        assertEquals(DeducedTypes(setOf(mirror(NumberG5Type)), isList = false), deduced.getValue(name("Level")))
        assertEquals(DeducedTypes(setOf(mirror(StringG5Type)), isList = false), deduced.getValue(name("Default")))
        assertEquals(DeducedTypes(setOf(mirror(NumberG5Type)), isList = false), deduced.getValue(name("Start")))
        // Names sits in an IN list over Name, so it is deduced as a string list.
        assertEquals(DeducedTypes(setOf(mirror(StringG5Type)), isList = true), deduced.getValue(name("Names")))
        // Only types are checked here: the LIKE pattern may be string or null, and Flag, a bare
        // AND operand, is boolean.
        assertEquals(setOf(mirror(StringG5Type), mirror(NullG5Type)), deduced.getValue(name("Pattern")).types)
        assertEquals(setOf(mirror(BooleanG5Type)), deduced.getValue(name("Flag")).types)
    }

    @Test
    fun likePatternParameterBecomesOneDerivativeParameter() {
        fun like(pattern: IExpression) = LikeExpression(field("Name"), pattern, null)
        val where = LogicalMultiExpression.create(LogicalOperator.OR,
            listOf(like(parameter("Pattern")), like(parameter("Pattern")), like(ConstantExpression("B_%"))))
        // The callback reads the original where nodes, so the result depends on validation storing
        // pattern sources on these same objects.
        val sources = successOf(literalValidator.validate(select(listOf(field("Name")), where), parameters) { _, _ ->
            where.operands.map { (it as LikeExpression).patternFragments }
        })
        val derivative = LikePatternSource.DerivativeParameter(name("p"))
        val inline = LikePatternSource.Inline(listOf(LikePatternFragment.Literal("B"), LikePatternFragment.OneChar, LikePatternFragment.AnyChars))
        // Both uses of Pattern share one derivative parameter p, while the constant B_% is parsed
        // inline into literal B, one char and any chars.
        assertEquals(listOf(derivative, derivative, inline), sources)

        // An unclosed bracket in a constant pattern is reported as a single error diagnostic.
        val bad = diagnosticOf(literalValidator.validate(select(listOf(field("Name")), like(ConstantExpression("[a"))), parameters) { _, _ -> Unit })
        assertEquals("Незакрытая \"[\" (квадратная скобка) в шаблоне LIKE.", bad.message)
    }
}
