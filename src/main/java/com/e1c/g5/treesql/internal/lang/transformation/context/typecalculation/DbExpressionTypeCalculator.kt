package com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation

import com.e1c.g5.datalayer.mapping.SlotEssence
import com.e1c.g5.datalayer.mapping.typemapping.ITypesMapping
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMirror
import com.e1c.g5.datalayer.typemirrors.StructuralTypeMirror
import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.treesql.ast.ExpressionNature
import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.PropertyKind
import com.e1c.g5.treesql.ast.expressions.ArithmeticExpression
import com.e1c.g5.treesql.ast.expressions.CaseExpression
import com.e1c.g5.treesql.ast.expressions.CastExpression
import com.e1c.g5.treesql.ast.expressions.ConcatenationExpression
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.IsDistinctFromExpression
import com.e1c.g5.treesql.ast.expressions.TupleExpression
import com.e1c.g5.treesql.ast.expressions.UnarySignExpression
import com.e1c.g5.treesql.ast.expressions.aggregate.CountAllExpression
import com.e1c.g5.treesql.ast.expressions.aggregate.UnaryAggregateExpression
import com.e1c.g5.treesql.ast.expressions.aggregate.UnaryAggregateFunction
import com.e1c.g5.treesql.ast.expressions.check.ExistsExpression
import com.e1c.g5.treesql.ast.expressions.check.IsNullExpression
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.DbFieldExpression
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.internal.lang.transformation.compound.ITypeSystemContext

/**
 * Type calculator of the database level: types the expressions of a sliced tree in the database
 * type system of the context (primitive types only).
 *
 * A type kept in the node wins when it is a database type: the slicers keep the types of the
 * parameters and calls they make, whose types follow from the domain tree only. A column of a field
 * gets the type of its essence for the field's domain type in [typesMapping]; a constant is typed by
 * its value; predicates are Boolean; the other nodes are typed by their operands. The type is kept in
 * the node, so each node is typed once.
 */
internal class DbExpressionTypeCalculator(private val typesMapping: ITypesMapping) : ITypeCalculator {

    override fun getExpressionType(typeSystemContext: ITypeSystemContext, expression: IExpression): TypeMirrorDomain {
        // A kept type is reused only when it was made for this type map. A domain-level type is
        // worked out again and replaced.
        expression.typeDomain?.takeIf { it.typeMap == typeSystemContext.typeMap }?.let { return it }
        val type = calculate(typeSystemContext, expression)
        expression.typeDomain = type
        return type
    }

    private fun calculate(context: ITypeSystemContext, node: IExpression): TypeMirrorDomain {
        val typeMap = context.typeMap
        // Operands go through getExpressionType, so their types are kept too.
        fun IExpression.type() = getExpressionType(context, this)
        return when {
            node is ConstantExpression -> ValueTypeDomainDeterminer.inferTypeDomain(typeMap, node.value)
            node is DbFieldExpression ->
                getSlicedExpressionTypeDomain(typesMapping, node.fieldTypeDomain, SlotEssence(node.slot, node.essence))
            // These are TRUE or FALSE whatever their operands are.
            node is IsNullExpression || node is IsDistinctFromExpression || node is ExistsExpression -> {
                // The operands are typed only so that their types are kept; the result does not
                // depend on them.
                operands(node).forEach { it.type() }
                TypeMirrorDomain.create(typeMap, typeMap.boolean)
            }
            // This branch must stay below the always-Boolean cases above, or those would become
            // nullable.
            node.description.nature == ExpressionNature.PREDICATE -> {
                // Nullable when any operand is. For example, a comparison with a nullable column
                // gives a nullable Boolean.
                val nullable = operands(node).map { it.type() }.fold(false) { result, type -> type.isNullable || result }
                TypeMirrorDomain.create(typeMap, nullable, typeMap.boolean)
            }
            // The merged operand type can carry a number qualifier that is too wide, so it is
            // narrowed.
            node is ArithmeticExpression -> adjustNumberDescriptor(merge(context, node.first.type(), node.second.type()))
            node is ConcatenationExpression -> merge(context, node.first.type(), node.second.type())
            node is UnarySignExpression -> node.operand.type()
            // A row of columns, as compared by the sliced comparisons: NULL when a column is.
            node is TupleExpression -> {
                val components = node.components.map { it.type() }
                TypeMirrorDomain.create(typeMap, components.any { it.isNullable },
                    StructuralTypeMirror.Anonymous(typeMap.typeSystemId, components))
            }
            node is CastExpression -> TypeMirrorDomain.create(typeMap, node.operand.type().isNullable, node.type, node.typeDescriptor)
            node is CaseExpression -> {
                // The check and the predicates are typed only to keep their types. Only the values
                // make the result.
                node.check?.type()
                node.alternatives.forEach { it.predicate.type() }
                val values = node.alternatives.map { it.value.type() } + listOfNotNull(node.elseValue?.type())
                val merged = TypeMirrorDomain.simpleMerge(typeMap, values)
                adjustNumberDescriptor(if (node.elseValue == null && !node.unreachableElse) merged.makeNullable() else merged)
            }
            // COUNT(*) is never NULL.
            node is CountAllExpression -> TypeMirrorDomain.create(typeMap, typeMap.decimal)
            node is UnaryAggregateExpression -> {
                val operand = node.operand.type()
                // An aggregate of no rows is NULL; a count is 0 then.
                if (node.function == UnaryAggregateFunction.COUNT) TypeMirrorDomain.create(typeMap, typeMap.decimal)
                else operand.makeNullable()
            }
            else -> throw IllegalStateException("Database type can not be calculated for $node (${node.javaClass})")
        }
    }

    /**
     * Both operands of a binary operation: a NULL operand adds only nullability.
     */
    private fun merge(context: ITypeSystemContext, first: TypeMirrorDomain, second: TypeMirrorDomain): TypeMirrorDomain {
        val merged = TypeMirrorDomain.simpleMerge(context.typeMap, first, second)
        // The NULL type is taken out so that it can be put back only through the nullability flag.
        val values = merged.typeSet.filterNot { it is PrimitiveTypeMirror.Null }
        // When only NULL was left, the merge is returned as it is. Otherwise, for example, Decimal
        // with NULL gives {Decimal, NULL}.
        return if (values.isEmpty()) merged else TypeMirrorDomain.create(
            context.typeMap,
            if (merged.isNullable) values + context.typeMap.null_ else values,
            merged.descriptors
        )
    }

    /**
     * The expressions directly under the node; the columns of a row count one by one.
     */
    private fun operands(node: IQueryNode): List<IExpression> = node.description.properties.flatMap { property ->
        when (property.kind) {
            // A property with no node gives nothing.
            PropertyKind.Node -> listOfNotNull(node.getValueNode(property))
            PropertyKind.Nodes -> node.getValueNodes(property).filterNotNull()
            else -> emptyList()
        }
    }.flatMap { if (it is TupleExpression) operands(it) else listOf(it) }.filterIsInstance<IExpression>()
}
