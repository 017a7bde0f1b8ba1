/*
 * Renders query syntax trees as text in which DBMS-specific and synthetic expressions appear as
 * named pseudo-calls such as DbField(...), DbPack(...) or DbAssert(...), and literal values go
 * through getSlicedLiteral. The generator writes everything into the builder passed to it, and
 * each override emits a fixed label, then recurses into child expressions with visit and separates
 * them with commas. LIKE expressions that carry pattern fragments are printed from a deep copy
 * whose pattern and escape are replaced, so the tree being rendered is never modified. The factory
 * value exposes the constructor for callers that need a generator-producing function.
 */
package com.e1c.g5.treesql.lang.transformation.compound.text

import com.e1c.g5.treesql.ast.expressions.check.LikeExpression
import com.e1c.g5.treesql.ast.expressions.check.LikePatternSource
import com.e1c.g5.treesql.ast.expressions.dbms.BitwiseAndExpression
import com.e1c.g5.treesql.ast.expressions.dbms.DbArbitraryFunctionExpression
import com.e1c.g5.treesql.ast.expressions.dbms.DbConvertExpression
import com.e1c.g5.treesql.ast.expressions.dbms.DbReplicateExpression
import com.e1c.g5.treesql.ast.expressions.dbms.mssql.DbNCharExpression
import com.e1c.g5.treesql.ast.expressions.dbms.pg.DbGetJsonbObjectElementExpression
import com.e1c.g5.treesql.ast.expressions.dbms.pg.DbJsonbBuildObjectExpression
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.DbAssertExpression
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.DbExtractExpression
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.DbFieldExpression
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.DbGuardedValueExpression
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.DbPackExpression
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.PackComponentDescription
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression.Description.stringConst
import com.e1c.g5.treesql.ast.expressions.value.ParameterExpression
import com.e1c.g5.treesql.ast.misc.deepCopy
import com.e1c.g5.treesql.ast.statements.UnionPart
import com.e1c.g5.treesql.internal.lang.transformation.compound.expressions.applyTransformationToExternalExpression
import com.e1c.g5.treesql.lang.transformation.GenericLikePatternGenerator
import com.e1c.g5.treesql.text.QueryStringBuilder
import com.e1c.g5.treesql.text.TextGenerator

class SlicedTextGenerator(builder: QueryStringBuilder) : TextGenerator(builder) {
    /**
     * Returns the same generator type for a nested builder, so text produced through nested
     * generators keeps the sliced forms instead of falling back to the base rendering.
     */
    override fun getNested(builder: QueryStringBuilder): TextGenerator = SlicedTextGenerator(builder)

    override fun visitConstantExpression(node: ConstantExpression, param: Unit) {
        // Every constant, whatever its type, is printed through getSlicedLiteral rather than the
        // base generator's literal handling.
        builder.append(getSlicedLiteral(node.value))
    }

    // Restriction mode is not rendered in sliced text
    override fun appendRestrictionMode(node: UnionPart) = Unit

    /**
     * Produces, for example, DbField(t.Name, 3, X) for alias t, a field whose name for the
     * builder's language alias is Name, slot 3 and an essence whose textId is X.
     */
    override fun visitDbFieldExpression(node: DbFieldExpression, param: Unit) {
        builder.append("DbField(")
        builder.append(node.tableAlias)
        builder.append(".")
        builder.append(node.field.getName(builder.langAlias))
        builder.append(", ${node.slot}, ${node.essence.textId})")
    }

    // Renders a copy whose pattern is rebuilt as a generic LIKE pattern escaped with a backslash
    override fun visitLikeExpression(node: LikeExpression, param: Unit) {
        // When there are no pattern fragments, the node is rendered unchanged by the base class.
        // Otherwise the copy's pattern depends on the source: a derivative parameter becomes a
        // parameter reference with the same name, inline fragments become one string constant, and
        // an external expression is rewritten by the same pattern generator.
        node.patternFragments?.let {
            val copyForText: LikeExpression = node.deepCopy().apply {
                pattern = when (it) {
                    is LikePatternSource.DerivativeParameter -> ParameterExpression(it.name, true)
                    is LikePatternSource.Inline -> stringConst(GenericLikePatternGenerator
                        .transform(it.fragments))
                    is LikePatternSource.ExternalExpression -> it
                        .expression
                        .let { expression -> applyTransformationToExternalExpression(expression, GenericLikePatternGenerator) }
                }
                escape = stringConst("\\")
            }
            super.visitLikeExpression(copyForText, param)
        } ?: super.visitLikeExpression(node, param)
    }

    /**
     * Renders as BitwiseAnd(first, second), with both operands visited in order.
     */
    override fun visitBitwiseAndExpression(node: BitwiseAndExpression, param: Unit) {
        builder.append("BitwiseAnd(")
        visit(node.first, param)
        builder.append(", ")
        visit(node.second, param)
        builder.append(")");
    }

    /**
     * Emits the packed values first and then the component types after the word Types. The types
     * use the same per-component rendering as DbExtract, so both forms stay consistent.
     */
    override fun visitDbPackExpression(node: DbPackExpression, param: Unit) {
        builder.append("DbPack(")
        appendWithSeparator(node.values, ", ") {
            visit(it, param)
        }
        builder.append(", Types")
        appendWithSeparator(node.packDescription, ", ",
            parentheses = true
        ) {
            visitPackComponentDescription(it, param)
        }
        builder.append(")")
    }

    /**
     * Renders the pack expression, its component types, and then the numeric index of the
     * component to extract.
     */
    override fun visitDbExtractExpression(node: DbExtractExpression, param: Unit) {
        builder.append("DbExtract(")
        visit(node.pack, param)
        builder.append(", Types")
        appendWithSeparator(node.packDescription, ", ",
            parentheses = true
        ) {
            visitPackComponentDescription(it, param)
        }
        builder.append(", ")
        builder.append(node.index.toString())
        builder.append(")")
    }

    /**
     * Each component is written as its type name for the builder's language alias, followed by the
     * type descriptor only when one is present.
     */
    override fun visitPackComponentDescription(node: PackComponentDescription, param: Unit) {
        builder.append(node.type.getName(builder.langAlias))

        node.descriptor?.let(this::appendTypeDescriptor);
    }

    /**
     * The node's values are rendered as one comma-separated, parenthesised list after the fixed
     * label.
     */
    override fun visitDbJsonbBuildObjectExpression(node: DbJsonbBuildObjectExpression, param: Unit) {
        builder.append("DbJsonbBuildArray")
        appendWithSeparator(node.values, ", ", parentheses = true) {
            visit(it, param)
        }
    }

    /**
     * Arguments are, in order: the object expression, the field name as raw text, the type with
     * its optional descriptor, and the nullable flag through getSlicedLiteral.
     */
    override fun visitDbGetJsonbObjectElementExpression(node: DbGetJsonbObjectElementExpression, param: Unit) {
        builder.append("DbGetJsonArrayElement(")
        visit(node.jsonbObject, param)
        builder.append(", ")
        builder.append(node.fieldName)
        builder.append(", ")
        builder.append(node.type.getName(builder.langAlias))
        node.descriptor?.let(this::appendTypeDescriptor)

        builder.append(", ")
        builder.append(getSlicedLiteral(node.nullable))
        builder.append(")")
    }

    /**
     * The style value is appended with toString after the target type and its optional descriptor.
     */
    override fun visitDbConvertExpression(node: DbConvertExpression, param: Unit) {
        builder.append("DbConvert(")
        visit(node.operand, param)
        builder.append(", ")
        builder.append(node.type.getName(builder.langAlias))
        node.descriptor?.let(this::appendTypeDescriptor)
        builder.append(", ")
        builder.append(node.style.toString())
        builder.append(")")
    }

    /**
     * Renders as DbReplicate(string, count), with both children visited as expressions.
     */
    override fun visitDbReplicateExpression(node: DbReplicateExpression, param: Unit) {
        builder.append("DbReplicate(")

        visit(node.string, param);

        builder.append(", ")

        visit(node.count, param);

        builder.append(")")
    }

    override fun visitDbNCharExpression(node: DbNCharExpression, param: Unit) {
        builder.append("DbNChar(")

        visit(node.operand, param);

        builder.append(")")
    }

    /**
     * The function's own name is used as the label, followed by all of its arguments in
     * parentheses.
     */
    override fun visitDbArbitraryFunction(node: DbArbitraryFunctionExpression, param: Unit) {
        builder.append(node.name)
        builder.append("(")
        appendWithSeparator(node.arguments, ", ") {
            visit(it, param)
        }
        builder.append(")")
    }

    /**
     * The message is printed through getSlicedLiteral and separated from the predicate by a comma
     * with no space.
     */
    override fun visitDbAssertExpression(node: DbAssertExpression, param: Unit) {
        builder.append("DbAssert(")
        visit(node.predicate, param)
        builder.append(",")
        builder.append(getSlicedLiteral(node.message))
        builder.append(")")
    }

    /**
     * Arguments are, in order: the condition, the message literal, the guarded value, and the
     * value type with its optional descriptor.
     */
    override fun visitDbGuardedValueExpression(node: DbGuardedValueExpression, param: Unit) {
        builder.append("DbGuardedValue(")
        visit(node.condition, param)
        builder.append(",")
        builder.append(getSlicedLiteral(node.message))
        builder.append(",")
        visit(node.value, param)
        builder.append(",")
        builder.append(node.valueType.getName(builder.langAlias))
        node.valueTypeDescriptor?.let(this::appendTypeDescriptor)
        builder.append(")")
    }
}

/**
 * Constructor reference typed as a function, so callers can create a sliced generator for any
 * builder.
 */
val SlicedTextGeneratorFactory: (QueryStringBuilder) -> TextGenerator = ::SlicedTextGenerator
