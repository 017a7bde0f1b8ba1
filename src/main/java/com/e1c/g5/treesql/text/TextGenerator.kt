/*
 * Turns a query tree back into query-language text by visiting each node and appending to one
 * shared QueryStringBuilder. Statements put each clause on a new line through appendClause;
 * expressions go through appendOperand, which compares an operand's precedence with the minimum
 * its parent needs and brackets it when lower. Subqueries are written by a generator from
 * getNested into a deeper-indented builder, whose text is then copied in parentheses. The
 * synthetic DBMS nodes throw UnsupportedOperationException. getNodeText runs the whole thing: a
 * fresh builder, one visit, and its text.
 */
package com.e1c.g5.treesql.text

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.typemirrors.BinaryTypeDescriptor
import com.e1c.g5.datalayer.typemirrors.DecimalTypeDescriptor
import com.e1c.g5.datalayer.typemirrors.Length
import com.e1c.g5.datalayer.typemirrors.StringTypeDescriptor
import com.e1c.g5.datalayer.typemirrors.TypeDescriptor
import com.e1c.g5.datalayer.typemirrors.TypeMirror
import com.e1c.g5.datalayer.typemirrors.basevalues.BaseUndefinedValue
import com.e1c.g5.datalayer.typemirrors.basevalues.StructuralValue
import com.e1c.g5.datalayer.types.getName
import com.e1c.g5.treesql.ast.Batch
import com.e1c.g5.treesql.ast.ExpressionNature
import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.expressions.ArithmeticExpression
import com.e1c.g5.treesql.ast.expressions.ArithmeticOperation
import com.e1c.g5.treesql.ast.expressions.AttributeExpression
import com.e1c.g5.treesql.ast.expressions.CaseExpression
import com.e1c.g5.treesql.ast.expressions.CastExpression
import com.e1c.g5.treesql.ast.expressions.CompareExpression
import com.e1c.g5.treesql.ast.expressions.CompareOperator
import com.e1c.g5.treesql.ast.expressions.ConcatenationExpression
import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.IsDistinctFromExpression
import com.e1c.g5.treesql.ast.expressions.RemoveTypesExpression
import com.e1c.g5.treesql.ast.expressions.RestrictedTypesExpression
import com.e1c.g5.treesql.ast.expressions.Sign
import com.e1c.g5.treesql.ast.expressions.StructureExpression
import com.e1c.g5.treesql.ast.expressions.StructureFieldExpression
import com.e1c.g5.treesql.ast.expressions.TupleExpression
import com.e1c.g5.treesql.ast.expressions.UnarySignExpression
import com.e1c.g5.treesql.ast.expressions.aggregate.CountAllExpression
import com.e1c.g5.treesql.ast.expressions.aggregate.UnaryAggregateExpression
import com.e1c.g5.treesql.ast.expressions.aggregate.UnaryAggregateFunction
import com.e1c.g5.treesql.ast.expressions.check.BetweenExpression
import com.e1c.g5.treesql.ast.expressions.check.ExistsExpression
import com.e1c.g5.treesql.ast.expressions.check.InListExpression
import com.e1c.g5.treesql.ast.expressions.check.InSelectExpression
import com.e1c.g5.treesql.ast.expressions.check.IsNullExpression
import com.e1c.g5.treesql.ast.expressions.check.LikeExpression
import com.e1c.g5.treesql.ast.expressions.check.MatchesExpression
import com.e1c.g5.treesql.ast.expressions.check.RefsExpression
import com.e1c.g5.treesql.ast.expressions.column.ColumnAliasExpression
import com.e1c.g5.treesql.ast.expressions.column.ColumnNumberExpression
import com.e1c.g5.treesql.ast.expressions.dbms.BitwiseAndExpression
import com.e1c.g5.treesql.ast.expressions.dbms.DbArbitraryFunctionExpression
import com.e1c.g5.treesql.ast.expressions.dbms.DbConvertExpression
import com.e1c.g5.treesql.ast.expressions.dbms.DbReplicateExpression
import com.e1c.g5.treesql.ast.expressions.dbms.mssql.DbNCharExpression
import com.e1c.g5.treesql.ast.expressions.dbms.pg.DbGetJsonbObjectElementExpression
import com.e1c.g5.treesql.ast.expressions.dbms.pg.DbJsonbBuildObjectExpression
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.ComposeExpression
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.DbArbitraryDmfFunctionExpression
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.DbAssertExpression
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.DbExtractExpression
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.DbFieldExpression
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.DbGuardedValueExpression
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.DbPackExpression
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.ExternalExpression
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.ExternalSubExpressionSlice
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.ExternalSubExpressionValue
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.PackComponentDescription
import com.e1c.g5.treesql.ast.expressions.logical.LogicalMultiExpression
import com.e1c.g5.treesql.ast.expressions.logical.LogicalNotExpression
import com.e1c.g5.treesql.ast.expressions.logical.LogicalOperator
import com.e1c.g5.treesql.ast.expressions.related.ExpressionWithDirection
import com.e1c.g5.treesql.ast.expressions.related.SelectExpressionFragment
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.ast.expressions.value.FieldExpression
import com.e1c.g5.treesql.ast.expressions.value.NameExpression
import com.e1c.g5.treesql.ast.expressions.value.ParameterExpression
import com.e1c.g5.treesql.ast.statements.AsteriskSelectListItem
import com.e1c.g5.treesql.ast.statements.CreateIndexStatement
import com.e1c.g5.treesql.ast.statements.CreateTempTableStatement
import com.e1c.g5.treesql.ast.statements.DeleteStatement
import com.e1c.g5.treesql.ast.statements.DropStatement
import com.e1c.g5.treesql.ast.statements.ExpressionInsertValue
import com.e1c.g5.treesql.ast.statements.ExpressionSelectListItem
import com.e1c.g5.treesql.ast.statements.IInsertStatement
import com.e1c.g5.treesql.ast.statements.InsertSelectStatement
import com.e1c.g5.treesql.ast.statements.InsertValuesStatement
import com.e1c.g5.treesql.ast.statements.JoinFromListItem
import com.e1c.g5.treesql.ast.statements.JoinType
import com.e1c.g5.treesql.ast.statements.NamedFromListItem
import com.e1c.g5.treesql.ast.statements.RestrictionMode
import com.e1c.g5.treesql.ast.statements.SelectStatement
import com.e1c.g5.treesql.ast.statements.SetExpressionsFieldValue
import com.e1c.g5.treesql.ast.statements.SubQueryFromListItem
import com.e1c.g5.treesql.ast.statements.TruncateStatement
import com.e1c.g5.treesql.ast.statements.UnionPart
import com.e1c.g5.treesql.ast.statements.UnionType
import com.e1c.g5.treesql.ast.statements.UpdateStatement
import com.e1c.g5.treesql.ast.statements.supplementary.ExpressionFieldDescription
import com.e1c.g5.treesql.ast.statements.supplementary.IdentityFieldDescription
import com.e1c.g5.treesql.ast.statements.supplementary.RegularFieldDescription
import com.e1c.g5.treesql.ast.statements.supplementary.VirtualTableParameter
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor
import com.e1c.g5.treesql.domain.QueryTerms
import com.e1c.g5.treesql.dsl.HostStructureExpression
import com.e1c.g5rt.utils.common.LangAlias
import com.e1c.g5rt.utils.common.Term
import java.math.BigDecimal

/**
 * Writes a query tree back as query text in the keywords of the builder's language: statements
 * with one clause per line, expressions with their operators, parameters as `&name`, strings
 * quoted. Operands are put in parentheses where the operator precedence needs it. The synthetic
 * DBMS nodes made by slicing have no query text here; [SlicedTextGenerator][com.e1c.g5.treesql.lang.transformation.compound.text.SlicedTextGenerator]
 * writes them.
 */
open class TextGenerator(protected val builder: QueryStringBuilder) : IQueryNodeVisitor<Unit, Unit> {

    /** The generator of nested statements (subqueries); a subclass returns one of its own kind. */
    open fun getNested(builder: QueryStringBuilder): TextGenerator = TextGenerator(builder)

    /**
     * Dispatches through accept to the visit method for the node's class; the helpers below reach
     * child nodes through this method, so a subclass that overrides it sees them.
     */
    open fun visit(node: IQueryNode, param: Unit) = node.accept(this, param)

    /** Writes ALLOWED after SELECT when the part reads only the rows the user may read. */
    protected open fun appendRestrictionMode(node: UnionPart) {
        // Any other restriction mode writes nothing.
        if (node.restrictionMode == RestrictionMode.ALLOWED) keyword(QueryTerms.ALLOWED)
    }

    /** Writes a constant as a literal of the query language. */
    protected open fun appendConstant(value: Any?) {
        // Branch order matters: null is matched first, and BigDecimal comes before Number so that
        // it is written with toPlainString, for example 1E+3 as 1000 rather than in exponent form.
        when (value) {
            null -> builder.append(QueryTerms.NULL)
            is Boolean -> builder.append(if (value) QueryTerms.TRUE else QueryTerms.FALSE)
            is BigDecimal -> builder.append(value.toPlainString())
            is Number -> builder.append(value.toString())
            is String -> builder.append(value.generateStringLiteral(builder.langAlias))
            // Matched by equality, not by type, since BaseUndefinedValue is a single object.
            BaseUndefinedValue -> builder.append(QueryTerms.UNDEFINED)
            is TypeMirror -> builder.append(QueryTerms.TYPE).append("(").append(value.getName(builder.langAlias)).append(")")
            is StructuralValue -> {
                // The type name followed by its data values, each written again as a constant, for
                // example TypeName(1, "a", NULL).
                builder.append(value.type.getName(builder.langAlias))
                appendWithSeparator(value.data, ", ", parentheses = true, appendItem = ::appendConstant)
            }
            else -> builder.append(value.toString())
        }
    }

    /**
     * The separator goes only between items, so an empty list writes nothing, or just "()" when
     * parentheses are asked for.
     */
    protected fun <T> appendWithSeparator(
        items: Iterable<T>,
        separator: String,
        parentheses: Boolean = false,
        appendItem: (T) -> Unit
    ) {
        if (parentheses) builder.append("(")
        items.forEachIndexed { index, item ->
            if (index > 0) builder.append(separator)
            appendItem(item)
        }
        if (parentheses) builder.append(")")
    }

    /** The length or precision written right after a type name: `(10)`, `(15, 2)`; nothing for an unlimited length. */
    protected fun appendTypeDescriptor(descriptor: TypeDescriptor) {
        // The when has no else branch, so these three descriptor kinds are the ones the compiler
        // accepts as all of them; a decimal always writes both numbers, a string or binary writes
        // its length only when limited.
        val qualifiers = when (descriptor) {
            is DecimalTypeDescriptor -> "${descriptor.length}, ${descriptor.fractionalPartLength}"
            is StringTypeDescriptor -> descriptor.length.text()
            is BinaryTypeDescriptor -> descriptor.length.text()
        }
        // Limited(10) gives "(10)", a decimal of 15 and 2 gives "(15, 2)", and an unlimited length
        // gives null, so nothing is written.
        qualifiers?.let { builder.append("(").append(it).append(")") }
    }

    /**
     * Null for Length.Unlimited, the digits of the value for Length.Limited.
     */
    private fun Length.text(): String? = (this as? Length.Limited)?.value?.toString()

    /** A space, then the keyword. */
    private fun keyword(term: Term) {
        // The builder is left right after the keyword, with no trailing space; callers add one
        // when more text follows.
        builder.append(" ").append(term)
    }

    /** The keyword between spaces. */
    private fun infix(term: Term) {
        // Used for words between two parts, such as AS, ON, IN or THEN, so no caller adds its own
        // spaces.
        builder.append(" ").append(term).append(" ")
    }

    /**
     * A null entry writes nothing but keeps its separators: [a, null, b] gives "a, , b".
     */
    private fun appendNodes(nodes: List<IQueryNode?>, parentheses: Boolean = false) =
        appendWithSeparator(nodes, ", ", parentheses) { node -> node?.let { visit(it, Unit) } }

    /** A clause on a line of its own: `keyword items`; nothing when there are no items. */
    private fun appendClause(term: Term, nodes: List<IQueryNode>) {
        // No items means no line and no keyword at all, so an empty WHERE or GROUP BY leaves no
        // trace.
        if (nodes.isEmpty()) return
        // The new line is indented to this builder's level, so clauses of a subquery line up one
        // step deeper.
        builder.newLine().append(term).append(" ")
        appendNodes(nodes)
    }

    /**
     * A missing node becomes an empty list and so writes nothing.
     */
    private fun appendClause(term: Term, node: IQueryNode?) = appendClause(term, listOfNotNull(node))

    /** A nested statement in parentheses, written by a nested generator one indent deeper. */
    private fun appendNested(node: IQueryNode) {
        // The nested builder starts empty with one more indent step; its text is written first and
        // then copied inside parentheses at the current position.
        val nested = builder.nested()
        getNested(nested).visit(node, Unit)
        builder.append("(").append(nested.toString()).append(")")
    }

    private fun appendAlias(alias: ShortName?) {
        // Written as " AS alias"; a null alias writes nothing.
        alias?.let { infix(QueryTerms.AS); builder.append(it) }
    }

    private fun appendNot(not: Boolean) {
        if (not) keyword(QueryTerms.NOT)
    }

    private fun appendTypeName(type: TypeMirror, descriptor: TypeDescriptor?) {
        // The type name in the builder's language, then its length or precision when a descriptor
        // is given.
        builder.append(type.getName(builder.langAlias))
        descriptor?.let(::appendTypeDescriptor)
    }

    /** A call form `name(arguments)`. */
    private fun appendCall(name: String, arguments: List<IQueryNode?>) {
        // The arguments are always in parentheses, so a call with none gives "Name()".
        builder.append(name)
        appendNodes(arguments, parentheses = true)
    }

    private fun appendOperand(node: IExpression, minPrecedence: Int) {
        // The operand is bracketed only when it binds more loosely than its place allows: in (a +
        // b) * c the multiplication asks for 6 and the addition has 5, so it keeps its
        // parentheses, while a * b inside a + c (6 against 5) is written bare.
        if (precedence(node) < minPrecedence) {
            builder.append("(")
            visit(node, Unit)
            builder.append(")")
        } else {
            visit(node, Unit)
        }
    }

    private fun appendBinary(first: IExpression, operator: String, second: IExpression, precedence: Int) {
        // The left operand may share the operator's precedence and the right one may not, which
        // matches left-to-right grouping: (a - b) - c is written "a - b - c", but a - (b - c)
        // keeps its parentheses.
        appendOperand(first, precedence)
        builder.append(" $operator ")
        appendOperand(second, precedence + 1)
    }

    /**
     * Higher numbers bind tighter; a negative constant counts as unary because it is written with
     * a leading minus, so -(-1) keeps its parentheses, and RemoveTypes and External take the
     * precedence of the node they write in their place.
     */
    private fun precedence(node: IExpression): Int = when (node) {
        is LogicalMultiExpression -> if (node.operator == LogicalOperator.OR) OR_PRECEDENCE else AND_PRECEDENCE
        is LogicalNotExpression -> NOT_PRECEDENCE
        is ArithmeticExpression -> when (node.operation) {
            ArithmeticOperation.ADDITION, ArithmeticOperation.SUBTRACTION -> ADDITIVE_PRECEDENCE
            else -> MULTIPLICATIVE_PRECEDENCE
        }
        is ConcatenationExpression -> ADDITIVE_PRECEDENCE
        is UnarySignExpression -> UNARY_PRECEDENCE
        is ConstantExpression -> if ((node.value as? BigDecimal)?.signum() == -1) UNARY_PRECEDENCE else PRIMARY_PRECEDENCE
        is RemoveTypesExpression -> precedence(node.operand)
        is ExternalExpression -> precedence(node.externalExpression)
        is ExistsExpression -> PRIMARY_PRECEDENCE
        else -> if (node.description.nature == ExpressionNature.PREDICATE) PREDICATE_PRECEDENCE else PRIMARY_PRECEDENCE
    }

    /**
     * Used by each visit of a DBMS node below, which has no form in this query language.
     */
    private fun noQueryText(node: IQueryNode): Nothing =
        throw UnsupportedOperationException("${node.javaClass.simpleName} has no query text; only sliced text shows it")

    /**
     * Statements are separated by ";" and a new line, with none after the last one.
     */
    override fun visitBatch(node: Batch, param: Unit) = appendWithSeparator(node.statements, ";\n") { visit(it, param) }

    // Statements

    override fun visitSelectStatement(node: SelectStatement, param: Unit) {
        // Each part after the first is preceded by UNION on its own line; the union type at the
        // same index adds ALL, and a missing type gives a plain UNION.
        node.unionParts.forEachIndexed { index, part ->
            if (index > 0) {
                builder.newLine().append(QueryTerms.UNION)
                if (node.unionTypes.getOrNull(index) == UnionType.ALL) keyword(QueryTerms.ALL)
                builder.newLine()
            }
            visit(part, param)
        }
        // These clauses are written after all union parts, so they apply to the whole statement
        // rather than to its last part.
        appendClause(QueryTerms.ORDER_BY, node.orderBy)
        appendClause(QueryTerms.OFFSET, node.offset)
        appendClause(QueryTerms.FETCH, node.fetch)
        appendClause(QueryTerms.INDEX_BY, node.indexBy)
    }

    /**
     * Written in the order SELECT, ALLOWED, DISTINCT, TOP, the select list, then INTO and each
     * clause on a line of its own.
     */
    override fun visitUnionPart(node: UnionPart, param: Unit) {
        builder.append(QueryTerms.SELECT)
        appendRestrictionMode(node)
        if (node.distinct) keyword(QueryTerms.DISTINCT)
        // The TOP value can be any expression, written after the keyword and a space.
        node.top?.let { keyword(QueryTerms.TOP); builder.append(" "); visit(it, param) }
        builder.append(" ")
        appendNodes(node.selectList)
        // INTO writes the temporary table's plain name.
        node.into?.let { builder.newLine().append(QueryTerms.INTO).append(" ").append(it.value) }
        appendClause(QueryTerms.FROM, node.fromList)
        appendClause(QueryTerms.WHERE, node.where)
        appendClause(QueryTerms.GROUP_BY, node.groupBy)
        appendClause(QueryTerms.HAVING, node.having)
        appendClause(QueryTerms.ORDER_BY, node.orderBy)
    }

    override fun visitExpressionSelectListItem(node: ExpressionSelectListItem, param: Unit) {
        visit(node.expression, param)
        appendAlias(node.alias)
    }

    override fun visitAsteriskSelectListItem(node: AsteriskSelectListItem, param: Unit) {
        // "alias.*" when a table alias is set, otherwise "*".
        node.tableAlias?.let { builder.append(it).append(".") }
        builder.append("*")
    }

    override fun visitNamedFromListItem(node: NamedFromListItem, param: Unit) {
        builder.append(node.name)
        // Parentheses appear only when there are parameters, so a plain table name stays as it is.
        if (node.parameters.isNotEmpty()) appendNodes(node.parameters, parentheses = true)
        appendAlias(node.alias)
    }

    override fun visitVirtualTableParameter(node: VirtualTableParameter, param: Unit) {
        // A parameter without a value writes nothing, but its comma remains, as in "Table(, x)".
        node.value?.let { visit(it, param) }
    }

    override fun visitSubQueryFromListItem(node: SubQueryFromListItem, param: Unit) {
        appendNested(node.subQuery)
        appendAlias(node.alias)
    }

    /**
     * The left side, the join keyword between spaces, the right side, then ON and the condition
     * when there is one.
     */
    override fun visitJoinFromListItem(node: JoinFromListItem, param: Unit) {
        visit(node.left, param)
        infix(
            when (node.type) {
                JoinType.INNER -> QueryTerms.INNER_JOIN
                JoinType.LEFT -> QueryTerms.LEFT_JOIN
                JoinType.RIGHT -> QueryTerms.RIGHT_JOIN
                JoinType.FULL -> QueryTerms.FULL_JOIN
            }
        )
        // A join on the right is bracketed, since joins group to the left when read back.
        if (node.right is JoinFromListItem) {
            builder.append("(")
            visit(node.right, param)
            builder.append(")")
        } else {
            visit(node.right, param)
        }
        node.condition?.let { infix(QueryTerms.ON); visit(it, param) }
    }

    override fun visitInsertValuesStatement(node: InsertValuesStatement, param: Unit) {
        // Shared with INSERT ... SELECT: the table name and its field list in parentheses.
        appendInsertHead(node)
        builder.newLine().append(QueryTerms.VALUES).append(" ")
        // All values go into one pair of parentheses: a single row.
        appendNodes(node.values, parentheses = true)
    }

    override fun visitInsertSelectStatement(node: InsertSelectStatement, param: Unit) {
        appendInsertHead(node)
        builder.newLine()
        // The select follows on the next line without parentheses.
        visit(node.select, param)
    }

    private fun appendInsertHead(node: IInsertStatement) {
        builder.append(QueryTerms.INSERT_INTO).append(" ").append(node.name).append(" ")
        appendWithSeparator(node.fields, ", ", parentheses = true) { builder.append(it) }
    }

    override fun visitExpressionInsertValue(node: ExpressionInsertValue, param: Unit) = visit(node.expression, param)

    override fun visitUpdateStatement(node: UpdateStatement, param: Unit) {
        // Falls back to the alias when the statement has no name.
        builder.append(QueryTerms.UPDATE).append(" ").append(node.name ?: node.alias)
        appendClause(QueryTerms.SET, node.fieldValues)
        appendClause(QueryTerms.FROM, node.fromList)
        appendClause(QueryTerms.WHERE, node.where)
    }

    override fun visitSetExpressionsFieldValue(node: SetExpressionsFieldValue, param: Unit) {
        builder.append(node.field).append(" = ")
        visit(node.value, param)
    }

    override fun visitDeleteStatement(node: DeleteStatement, param: Unit) {
        builder.append(QueryTerms.DELETE)
        // Written as DELETE, then the alias and FROM name when present, then the FROM list and
        // WHERE as clauses.
        node.alias?.let { builder.append(" ").append(it) }
        node.name?.let { infix(QueryTerms.FROM); builder.append(it) }
        appendClause(QueryTerms.FROM, node.fromList)
        appendClause(QueryTerms.WHERE, node.where)
    }

    override fun visitCreateTempTableStatement(node: CreateTempTableStatement, param: Unit) {
        builder.append(QueryTerms.CREATE_TEMP_TABLE).append(" ").append(node.tempTableName.value).append(" ")
        appendNodes(node.fields, parentheses = true)
    }

    override fun visitRegularFieldDescription(node: RegularFieldDescription, param: Unit) {
        builder.append(node.name).append(" ")
        // A field with several types lists them all, for example "Field String(10), Decimal(15,
        // 2)", then DEFAULT and its value when set.
        appendWithSeparator(node.typeDescriptions, ", ") { appendTypeName(it.type, it.descriptor) }
        node.defaultValue?.let { infix(QueryTerms.DEFAULT); visit(it, param) }
    }

    override fun visitIdentityFieldDescription(node: IdentityFieldDescription, param: Unit) {
        builder.append(node.name)
        keyword(QueryTerms.IDENTITY)
    }

    override fun visitExpressionFieldDescription(node: ExpressionFieldDescription, param: Unit) {
        builder.append(node.name)
        infix(QueryTerms.AS)
        visit(node.expression, param)
    }

    override fun visitCreateIndexStatement(node: CreateIndexStatement, param: Unit) {
        builder.append(QueryTerms.CREATE_INDEX)
        infix(QueryTerms.ON)
        builder.append(node.tempTableName.value).append(" ")
        // Only the field names are listed, in parentheses after the table name.
        appendWithSeparator(node.fields, ", ", parentheses = true) { builder.append(it) }
    }

    override fun visitDropStatement(node: DropStatement, param: Unit) {
        builder.append(QueryTerms.DROP).append(" ").append(node.tempTableName.value)
    }

    override fun visitTruncateStatement(node: TruncateStatement, param: Unit) {
        builder.append(QueryTerms.TRUNCATE).append(" ").append(node.tempTableName.value)
    }

    // Values

    override fun visitConstantExpression(node: ConstantExpression, param: Unit) = appendConstant(node.value)

    override fun visitParameterExpression(node: ParameterExpression, param: Unit) {
        // A parameter is written as & followed by its name.
        builder.append("&").append(node.name)
    }

    override fun visitFieldExpression(node: FieldExpression, param: Unit) {
        node.tableAlias?.let { builder.append(it).append(".") }
        builder.append(node.field)
    }

    /**
     * The name parts are joined by dots with no spaces.
     */
    override fun visitNameExpression(node: NameExpression, param: Unit) =
        appendWithSeparator(node.nameParts, ".") { builder.append(it) }

    override fun visitColumnNumberExpression(node: ColumnNumberExpression, param: Unit) {
        builder.append(node.number.toString())
    }

    override fun visitColumnAliasExpression(node: ColumnAliasExpression, param: Unit) {
        builder.append(node.alias)
    }

    override fun visitAttributeExpression(node: AttributeExpression, param: Unit) {
        // The base is bracketed unless it is a primary expression: (a + b).Attribute, but
        // Field.Attribute.
        appendOperand(node.baseExpression, PRIMARY_PRECEDENCE)
        builder.append(".").append(node.attribute)
    }

    override fun visitStructureExpression(node: StructureExpression, param: Unit) {
        builder.append(node.structureType.getName(builder.langAlias))
        appendNodes(node.fieldValues, parentheses = true)
    }

    override fun visitHostStructureExpression(node: HostStructureExpression, param: Unit) {
        builder.append(node.structureType.getName(builder.langAlias))
        appendNodes(node.fieldValues, parentheses = true)
    }

    override fun visitStructureFieldExpression(node: StructureFieldExpression, param: Unit) {
        // The same bracketing rule as an attribute, with the field named in the builder's
        // language.
        appendOperand(node.baseExpression, PRIMARY_PRECEDENCE)
        builder.append(".").append(node.field.getName(builder.langAlias))
    }

    override fun visitTupleExpression(node: TupleExpression, param: Unit) = appendNodes(node.components, parentheses = true)

    override fun visitFunctionExpression(node: FunctionExpression, param: Unit) {
        val parameters = node.parameters
        // In an extension call the first parameter is the receiver: a call with parameters (d, 1)
        // is written as d.Name(1) with the plain name, while other calls use the full name and
        // pass all parameters.
        if (node.isExtensionCall && parameters.isNotEmpty()) {
            // receiver.Function(other arguments)
            appendOperand(parameters.first(), PRIMARY_PRECEDENCE)
            builder.append(".")
            appendCall(node.name.namePlain, parameters.drop(1))
        } else {
            appendCall(node.name.fullName, parameters)
        }
    }

    override fun visitUnaryAggregateExpression(node: UnaryAggregateExpression, param: Unit) {
        // Written as COUNT(DISTINCT x) or SUM(x); the keyword comes from the aggregate function.
        builder.append(
            when (node.function) {
                UnaryAggregateFunction.COUNT -> QueryTerms.COUNT
                UnaryAggregateFunction.SUM -> QueryTerms.SUM
                UnaryAggregateFunction.AVG -> QueryTerms.AVG
                UnaryAggregateFunction.MIN -> QueryTerms.MIN
                UnaryAggregateFunction.MAX -> QueryTerms.MAX
            }
        ).append("(")
        if (node.distinct) builder.append(QueryTerms.DISTINCT).append(" ")
        visit(node.operand, param)
        builder.append(")")
    }

    override fun visitCountAllExpression(node: CountAllExpression, param: Unit) {
        builder.append(QueryTerms.COUNT).append("(*)")
    }

    /**
     * CASE, the optional checked value, each WHEN ... THEN alternative, an optional ELSE, then
     * END.
     */
    override fun visitCaseExpression(node: CaseExpression, param: Unit) {
        builder.append(QueryTerms.CASE)
        node.check?.let { builder.append(" "); visit(it, param) }
        node.alternatives.forEach { builder.append(" "); visit(it, param) }
        node.elseValue?.let { infix(QueryTerms.ELSE); visit(it, param) }
        keyword(QueryTerms.END)
    }

    override fun visitCaseAlternative(node: CaseExpression.Alternative, param: Unit) {
        builder.append(QueryTerms.WHEN).append(" ")
        visit(node.predicate, param)
        infix(QueryTerms.THEN)
        visit(node.value, param)
    }

    override fun visitCastExpression(node: CastExpression, param: Unit) = appendCast(node.operand, node.type, node.typeDescriptor)

    /**
     * CAST(operand AS TypeName(length)); also used for restricted types, which have no descriptor.
     */
    private fun appendCast(operand: IExpression, type: TypeMirror, descriptor: TypeDescriptor?) {
        builder.append(QueryTerms.CAST).append("(")
        visit(operand, Unit)
        infix(QueryTerms.AS)
        appendTypeName(type, descriptor)
        builder.append(")")
    }

    /** A smart cast to one type reads as a cast to it. */
    override fun visitRestrictedTypesExpression(node: RestrictedTypesExpression, param: Unit) =
        appendCast(node.operand, node.types, null)

    /** Excluding types changes no value, so only the operand is written. */
    override fun visitRemoveTypesExpression(node: RemoveTypesExpression, param: Unit) = visit(node.operand, param)

    // Operators

    override fun visitArithmeticExpression(node: ArithmeticExpression, param: Unit) {
        // The operator sign and its precedence; addition and subtraction bind looser than
        // multiplication, division and modulo.
        val (operator, precedence) = when (node.operation) {
            ArithmeticOperation.ADDITION -> "+" to ADDITIVE_PRECEDENCE
            ArithmeticOperation.SUBTRACTION -> "-" to ADDITIVE_PRECEDENCE
            ArithmeticOperation.MULTIPLICATION -> "*" to MULTIPLICATIVE_PRECEDENCE
            ArithmeticOperation.DIVISION -> "/" to MULTIPLICATIVE_PRECEDENCE
            ArithmeticOperation.MODULO -> "%" to MULTIPLICATIVE_PRECEDENCE
        }
        appendBinary(node.first, operator, node.second, precedence)
    }

    override fun visitConcatenationExpression(node: ConcatenationExpression, param: Unit) =
        appendBinary(node.first, "+", node.second, ADDITIVE_PRECEDENCE)

    override fun visitUnarySignExpression(node: UnarySignExpression, param: Unit) {
        // The sign comes first and the operand is bracketed unless it is primary: -(a + b), but
        // -x.
        builder.append(if (node.sign == Sign.MINUS) "-" else "+")
        appendOperand(node.operand, PRIMARY_PRECEDENCE)
    }

    override fun visitCompareExpression(node: CompareExpression, param: Unit) {
        val operator = when (node.operator) {
            CompareOperator.EQ -> "="
            CompareOperator.NOT_EQ -> "<>"
            CompareOperator.LESS -> "<"
            CompareOperator.LESS_OR_EQ -> "<="
            CompareOperator.GREATER -> ">"
            CompareOperator.GREATER_OR_EQ -> ">="
        }
        // The left side needs at least 5 and the right side at least 6, so a predicate on either
        // side is bracketed and so is an addition on the right: a = b + c is written "a = (b +
        // c)".
        appendBinary(node.first, operator, node.second, PREDICATE_PRECEDENCE + 1)
    }

    override fun visitIsDistinctFromExpression(node: IsDistinctFromExpression, param: Unit) {
        // Both sides need at least additive precedence, so predicates and logical expressions are
        // bracketed and arithmetic is not.
        appendOperand(node.first, ADDITIVE_PRECEDENCE)
        keyword(QueryTerms.IS)
        appendNot(node.not)
        infix(QueryTerms.DISTINCT_FROM)
        appendOperand(node.second, ADDITIVE_PRECEDENCE)
    }

    override fun visitLogicalMultiExpression(node: LogicalMultiExpression, param: Unit) {
        // Each operand needs a higher precedence than this operator, so an OR inside an AND, or an
        // AND directly inside an AND, is bracketed.
        val precedence = precedence(node)
        val operator = if (node.operator == LogicalOperator.OR) QueryTerms.OR else QueryTerms.AND
        node.operands.forEachIndexed { index, operand ->
            if (index > 0) infix(operator)
            appendOperand(operand, precedence + 1)
        }
    }

    override fun visitLogicalNotExpression(node: LogicalNotExpression, param: Unit) {
        builder.append(QueryTerms.NOT).append(" ")
        // NOT NOT x is written without brackets, while NOT (a AND b) keeps them, since AND binds
        // looser than NOT.
        appendOperand(node.operand, NOT_PRECEDENCE)
    }

    override fun visitIsNullExpression(node: IsNullExpression, param: Unit) {
        // Written as "x IS NULL" or "x IS NOT NULL".
        appendOperand(node.operand, ADDITIVE_PRECEDENCE)
        keyword(QueryTerms.IS)
        appendNot(node.not)
        keyword(QueryTerms.NULL)
    }

    override fun visitInListExpression(node: InListExpression, param: Unit) {
        appendOperand(node.check, ADDITIVE_PRECEDENCE)
        // NOT comes after the checked value: "x NOT IN (a, b)".
        appendNot(node.not)
        infix(QueryTerms.IN)
        appendNodes(node.list, parentheses = true)
    }

    override fun visitInSelectExpression(node: InSelectExpression, param: Unit) {
        appendOperand(node.check, ADDITIVE_PRECEDENCE)
        appendNot(node.not)
        infix(QueryTerms.IN)
        visit(node.select, param)
    }

    override fun visitExistsExpression(node: ExistsExpression, param: Unit) {
        builder.append(QueryTerms.EXISTS).append(" ")
        visit(node.select, param)
    }

    /**
     * The fragment's select is written by a nested generator in parentheses.
     */
    override fun visitSelectExpressionFragment(node: SelectExpressionFragment, param: Unit) = appendNested(node.select)

    override fun visitLikeExpression(node: LikeExpression, param: Unit) {
        appendOperand(node.check, ADDITIVE_PRECEDENCE)
        appendNot(node.not)
        infix(QueryTerms.LIKE)
        appendOperand(node.pattern, ADDITIVE_PRECEDENCE)
        // ESCAPE is written only when the node has an escape expression.
        node.escape?.let { infix(QueryTerms.ESCAPE); appendOperand(it, ADDITIVE_PRECEDENCE) }
    }

    override fun visitMatchesExpression(node: MatchesExpression, param: Unit) {
        appendOperand(node.check, ADDITIVE_PRECEDENCE)
        appendNot(node.not)
        infix(QueryTerms.MATCHES)
        appendOperand(node.pattern, ADDITIVE_PRECEDENCE)
    }

    override fun visitBetweenExpression(node: BetweenExpression, param: Unit) {
        appendOperand(node.check, ADDITIVE_PRECEDENCE)
        // Written as "x BETWEEN a AND b", each operand at additive precedence or bracketed.
        infix(QueryTerms.BETWEEN)
        appendOperand(node.first, ADDITIVE_PRECEDENCE)
        infix(QueryTerms.AND)
        appendOperand(node.second, ADDITIVE_PRECEDENCE)
    }

    override fun visitRefsExpression(node: RefsExpression, param: Unit) {
        appendOperand(node.check, ADDITIVE_PRECEDENCE)
        infix(QueryTerms.REFS)
        // The table name follows REFS.
        builder.append(node.tableName)
    }

    override fun visitExpressionWithDirection(node: ExpressionWithDirection, param: Unit) {
        visit(node.expression, param)
        // Only DESC is written; ascending order writes no keyword.
        if (node.direction == ExpressionWithDirection.Direction.DESC) keyword(QueryTerms.DESC)
    }

    // Nodes made by the library, written as calls by their names

    override fun visitComposeExpression(node: ComposeExpression, param: Unit) = appendCall(node.name, listOf(node.operand))

    /**
     * Written as a call with the node's name and arguments, like the compose node above.
     */
    override fun visitDbArbitraryDmfFunctionExpression(node: DbArbitraryDmfFunctionExpression, param: Unit) =
        appendCall(node.name, node.arguments)

    /** The border between type systems has no text of its own. */
    override fun visitExternalExpression(node: ExternalExpression, param: Unit) = visit(node.externalExpression, param)

    /** The value of an external sub-expression is passed in like a parameter. */
    override fun visitExternalSubExpressionValue(node: ExternalSubExpressionValue, param: Unit) {
        // Written in the same & form as a query parameter.
        builder.append("&").append(node.name)
    }

    override fun visitExternalSubExpressionSlice(node: ExternalSubExpressionSlice, param: Unit) {
        // The slot is written in brackets after the name: "&name[...]".
        builder.append("&").append(node.name).append("[${node.essence.forSlot(node.slot)}]")
    }

    // DBMS nodes of sliced trees

    override fun visitBitwiseAndExpression(node: BitwiseAndExpression, param: Unit): Unit = noQueryText(node)

    /**
     * Each of these DBMS nodes throws, so a tree that still holds one can't be written by this
     * generator.
     */
    override fun visitDbConvertExpression(node: DbConvertExpression, param: Unit): Unit = noQueryText(node)

    override fun visitDbReplicateExpression(node: DbReplicateExpression, param: Unit): Unit = noQueryText(node)

    override fun visitDbArbitraryFunction(node: DbArbitraryFunctionExpression, param: Unit): Unit = noQueryText(node)

    override fun visitDbNCharExpression(node: DbNCharExpression, param: Unit): Unit = noQueryText(node)

    override fun visitDbJsonbBuildObjectExpression(node: DbJsonbBuildObjectExpression, param: Unit): Unit = noQueryText(node)

    override fun visitDbGetJsonbObjectElementExpression(node: DbGetJsonbObjectElementExpression, param: Unit): Unit = noQueryText(node)

    override fun visitDbFieldExpression(node: DbFieldExpression, param: Unit): Unit = noQueryText(node)

    override fun visitDbPackExpression(node: DbPackExpression, param: Unit): Unit = noQueryText(node)

    override fun visitDbExtractExpression(node: DbExtractExpression, param: Unit): Unit = noQueryText(node)

    override fun visitPackComponentDescription(node: PackComponentDescription, param: Unit): Unit = noQueryText(node)

    override fun visitDbAssertExpression(node: DbAssertExpression, param: Unit): Unit = noQueryText(node)

    override fun visitDbGuardedValueExpression(node: DbGuardedValueExpression, param: Unit): Unit = noQueryText(node)

    /**
     * A higher number binds tighter: OR loosest at 1, primary expressions such as names and calls
     * tightest at 8.
     */
    private companion object {
        const val OR_PRECEDENCE = 1
        const val AND_PRECEDENCE = 2
        const val NOT_PRECEDENCE = 3
        const val PREDICATE_PRECEDENCE = 4
        const val ADDITIVE_PRECEDENCE = 5
        const val MULTIPLICATIVE_PRECEDENCE = 6
        const val UNARY_PRECEDENCE = 7
        const val PRIMARY_PRECEDENCE = 8
    }
}

/**
 * The string as a literal of the query language: in double quotes, an inner quote doubled. Both
 * languages quote alike.
 */
@Suppress("UNUSED_PARAMETER")
fun String.generateStringLiteral(langAlias: LangAlias): String = "\"" + replace("\"", "\"\"") + "\""

/** The query text of this node, written by a generator of [textGeneratorFactory] in [langAlias]. */
fun IQueryNode.getNodeText(textGeneratorFactory: (QueryStringBuilder) -> TextGenerator, langAlias: LangAlias): String {
    // A fresh builder at indent 0, so the text starts without indentation and only nested
    // statements are indented.
    val builder = QueryStringBuilder(langAlias)
    textGeneratorFactory(builder).visit(this, Unit)
    return builder.toString()
}
