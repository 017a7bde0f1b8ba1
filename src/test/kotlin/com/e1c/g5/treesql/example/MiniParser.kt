/*
 * Parses expression text by recursive descent. A regex first splits the text into tokens. Then
 * comparison, sum, product, unary and primary descend by operator precedence, all advancing one
 * shared index. Any syntax error throws TreeSqlValidationException quoting the whole text.
 */
package com.e1c.g5.treesql.example

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.misc.TreeSqlValidationException
import com.e1c.g5.datalayer.typemirrors.spi.ITypeMirrorRegistry
import com.e1c.g5.treesql.ast.expressions.ArithmeticExpression
import com.e1c.g5.treesql.ast.expressions.ArithmeticOperation
import com.e1c.g5.treesql.ast.expressions.AttributeExpression
import com.e1c.g5.treesql.ast.expressions.CompareExpression
import com.e1c.g5.treesql.ast.expressions.CompareOperator
import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.Sign
import com.e1c.g5.treesql.ast.expressions.UnarySignExpression
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.ast.expressions.value.FieldExpression
import com.e1c.g5.treesql.ast.expressions.value.ParameterExpression
import com.e1c.g5.treesql.parser.api.ITreeSqlParser
import com.e1c.g5.treesql.parser.api.ITreeSqlParserFactory
import com.e1c.g5rt.types.IG5Type
import com.e1c.g5rt.types.utils.INamespaceContext
import com.e1c.g5rt.types.utils.QNames
import com.e1c.g5rt.utils.common.LangAlias
import java.math.BigDecimal

/**
 * The caller's part: a parser of just the expression forms the example uses. Fields `T.Name`,
 * parameters `&P`, number and string constants, `+ - * /`, comparisons and function calls.
 */
object MiniParserFactory : ITreeSqlParserFactory {
    /**
     * Every argument is ignored, and each parseExpression call builds a fresh MiniParser, so calls
     * share no state.
     */
    override fun create(
        typeMirrorRegistry: ITypeMirrorRegistry<IG5Type>,
        namespaceContext: INamespaceContext,
        ownerName: QNames?,
        langAlias: LangAlias,
        suppressLogicalOrderByAndTop: Boolean,
        canUseBooleanFields: Boolean,
    ): ITreeSqlParser = object : ITreeSqlParser {
        override fun parseExpression(text: String): IExpression = MiniParser(text).parse()
    }
}

private class MiniParser(private val text: String) {
    /**
     * Leading spaces are skipped and group 1 is the token. Two-character operators are tried
     * before single ones, so "<=" stays one token. For example, "T.Price * 2 + 1" gives T . Price
     * * 2 + 1.
     */
    private val tokens = Regex("\\s*(\\d+(?:\\.\\d+)?|\"[^\"]*\"|&?[\\p{L}_][\\p{L}\\d_]*|<=|>=|<>|[-+*/=<>(),.])")
        .findAll(text).map { it.groupValues[1] }.toList()
    private var index = 0

    /**
     * Tokens left after a full expression, as in "T.Price 2", make the parse fail.
     */
    fun parse(): IExpression = comparison().also { if (index < tokens.size) fail() }

    private fun peek() = tokens.getOrNull(index)

    private fun next() = tokens.getOrNull(index++) ?: fail()

    private fun expect(token: String) { if (next() != token) fail() }

    private fun fail(): Nothing = throw TreeSqlValidationException(null, "Syntax error in \"$text\"")

    /**
     * At most one comparison operator is taken, so "a = b = c" leaves tokens and fails in parse.
     */
    private fun comparison(): IExpression {
        val left = sum()
        val operator = when (peek()) {
            "=" -> CompareOperator.EQ
            "<>" -> CompareOperator.NOT_EQ
            "<" -> CompareOperator.LESS
            "<=" -> CompareOperator.LESS_OR_EQ
            ">" -> CompareOperator.GREATER
            ">=" -> CompareOperator.GREATER_OR_EQ
            else -> return left
        }
        // Steps past the operator that peek has already matched.
        index++
        return CompareExpression(operator, left, sum())
    }

    /**
     * Folds to the left: "1 - 2 - 3" becomes (1 - 2) - 3.
     */
    private fun sum(): IExpression {
        var result = product()
        while (peek() == "+" || peek() == "-")
            result = ArithmeticExpression(if (next() == "+") ArithmeticOperation.ADDITION else ArithmeticOperation.SUBTRACTION, result, product())
        return result
    }

    private fun product(): IExpression {
        var result = unary()
        while (peek() == "*" || peek() == "/")
            result = ArithmeticExpression(if (next() == "*") ArithmeticOperation.MULTIPLICATION else ArithmeticOperation.DIVISION, result, unary())
        return result
    }

    /**
     * Minus nests by recursion, so "--1" gives two signs; a unary plus is not accepted and fails
     * in primary.
     */
    private fun unary(): IExpression = if (peek() == "-") { index++; UnarySignExpression(Sign.MINUS, unary()) } else primary()

    private fun primary(): IExpression {
        val token = next()
        return when {
            token == "(" -> comparison().also { expect(")") }
            // "2" becomes the constant BigDecimal 2.
            token[0].isDigit() -> ConstantExpression(BigDecimal(token))
            // Strips the quotes; quotes cannot be escaped, since the regex stops at the next one.
            token[0] == '"' -> ConstantExpression(token.substring(1, token.length - 1))
            token[0] == '&' -> ParameterExpression(ShortName.unqualified(token.substring(1)))
            token[0].isLetter() || token[0] == '_' -> name(token)
            else -> fail()
        }
    }

    private fun name(first: String): IExpression {
        if (peek() == "(") {
            index++
            val arguments = mutableListOf<IExpression>()
            // The loop goes on while the next token is a comma; next() consumes it. "f()" gives no
            // arguments.
            if (peek() != ")") do arguments += comparison() while (peek() == "," && next() == ",")
            expect(")")
            return FunctionExpression(ShortName.unqualified(first), arguments)
        }
        val parts = mutableListOf(first)
        while (peek() == ".") { index++; parts += next() }
        // One part is a field with no table alias, and two parts are alias and field. Each further
        // part wraps the result in an AttributeExpression, so "T.Ref.Title" gives
        // Attribute(Field(T, Ref), Title).
        var result: IExpression = if (parts.size == 1) FieldExpression(null, ShortName.unqualified(first))
            else FieldExpression(ShortName.unqualified(parts[0]), ShortName.unqualified(parts[1]))
        parts.drop(2).forEach { result = AttributeExpression(result, ShortName.unqualified(it)) }
        return result
    }
}
