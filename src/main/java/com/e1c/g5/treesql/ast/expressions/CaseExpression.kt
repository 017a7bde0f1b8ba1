/*
 * Models a CASE expression as a tree node. The public constructor chains to the blank private one,
 * then writes each field through its Property delegate. Description.createBlank gives an empty
 * node for code that fills the fields itself. Each WHEN branch is a nested Alternative node held
 * in alternatives, and the metadata of an alternative's predicate depends on whether its parent
 * CASE has a check. The node's nature is VALUE.
 */
package com.e1c.g5.treesql.ast.expressions

import com.e1c.g5.treesql.ast.DataProperty
import com.e1c.g5.treesql.ast.ExpressionNature
import com.e1c.g5.treesql.ast.IQueryNodeDescription
import com.e1c.g5.treesql.ast.NodeProperty
import com.e1c.g5.treesql.ast.NodesProperty
import com.e1c.g5.treesql.ast.PredicatePropertyMetadata
import com.e1c.g5.treesql.ast.QueryNodeBase
import com.e1c.g5.treesql.ast.QueryNodeDescriptionBase
import com.e1c.g5.treesql.ast.ValuePropertyMetadata
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * `CASE [check] WHEN predicate THEN value ... ELSE elseValue END`. With a [check] each alternative
 * predicate is a value compared with it, otherwise a condition. [unreachableElse] marks an ELSE
 * that no row can reach.
 */
class CaseExpression private constructor() : ExpressionBase() {
    constructor(
        check: IExpression? = null,
        alternatives: MutableList<Alternative>,
        defaultExpression: IExpression? = null
    ) : this() {
        this.check = check
        // Adds the given elements to the node's own list from Property.Alternatives; this
        // constructor does not store the caller's list object itself.
        this.alternatives.addAll(alternatives)
        this.elseValue = defaultExpression
        // Only nodes built through this constructor start with unreachableElse set to false; a
        // node from createBlank skips this step.
        this.unreachableElse = false
    }

    var check: IExpression? by Property.Check
    val alternatives: MutableList<Alternative> by Property.Alternatives
    var elseValue: IExpression? by Property.ElseValue
    var unreachableElse: Boolean by Property.UnreachableElse

    override val description: IExpressionDescription
        get() = Description

    /**
     * Double dispatch: the visitor's visitCaseExpression receives this node and param, and its
     * result is returned as is.
     */
    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R = visitor.visitCaseExpression(this, param)

    /**
     * `WHEN predicate THEN value`; destructures to (predicate, value).
     */
    class Alternative private constructor() : QueryNodeBase() {
        constructor(predicate: IExpression, result: IExpression) : this() {
            this.predicate = predicate
            this.value = result
        }

        var predicate: IExpression by Property.Predicate
        var value: IExpression by Property.Value

        // Together with component2, lets callers write val (predicate, value) = alternative.
        operator fun component1(): IExpression = predicate
        operator fun component2(): IExpression = value

        override val description: IQueryNodeDescription
            get() = Description

        override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R = visitor.visitCaseAlternative(this, param)

        object Property {
            // Chosen per owner. For CASE x WHEN 1 THEN ..., the parent has a check, so 1 gets
            // OPERAND_METADATA like any compared operand. For CASE WHEN x > 1 THEN ..., it gets
            // PredicatePropertyMetadata. An alternative whose parent is not a CaseExpression also
            // falls to the predicate case.
            val Predicate = NodeProperty<IExpression>("predicate", dynamicMetadata = { owner ->
                if ((owner.parent as? CaseExpression)?.check != null) OPERAND_METADATA else PredicatePropertyMetadata()
            })
            val Value = NodeProperty<IExpression>("value", ValuePropertyMetadata())
        }

        companion object Description : QueryNodeDescriptionBase(Property.Predicate, Property.Value) {
            override fun createBlank(): Alternative = Alternative()
        }
    }

    object Property {
        val Check = NodeProperty<IExpression?>("check", OPERAND_METADATA)
        val Alternatives = NodesProperty<Alternative>("alternatives")
        val ElseValue = NodeProperty<IExpression?>("elseValue", ValuePropertyMetadata())
        val UnreachableElse = DataProperty<Boolean>("unreachableElse")
    }

    companion object Description : ExpressionDescriptionBase(
        ExpressionNature.VALUE, Property.Check, Property.Alternatives, Property.ElseValue, Property.UnreachableElse
    ) {
        override fun createBlank(): CaseExpression = CaseExpression()

        /** `CASE WHEN predicate THEN value ELSE elseValue END`. */
        fun createSimple(predicate: IExpression, value: IExpression, elseValue: IExpression?): CaseExpression =
            CaseExpression(null, mutableListOf(Alternative(predicate, value)), elseValue)
    }
}
