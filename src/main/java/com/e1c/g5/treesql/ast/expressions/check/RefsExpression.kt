/*
 * Represents `check REFS tableName` as a predicate node that also implements IResolvableNode. The
 * table name is plain data. The synthetic and resolved flags required by that interface are stored
 * through the same property mechanism as the other fields, so Description lists them alongside
 * check and tableName.
 */
package com.e1c.g5.treesql.ast.expressions.check

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.treesql.ast.DataProperty
import com.e1c.g5.treesql.ast.ExpressionNature
import com.e1c.g5.treesql.ast.NodeProperty
import com.e1c.g5.treesql.ast.expressions.ExpressionBase
import com.e1c.g5.treesql.ast.expressions.ExpressionDescriptionBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.IExpressionDescription
import com.e1c.g5.treesql.ast.expressions.OPERAND_METADATA
import com.e1c.g5.treesql.ast.misc.IResolvableNode
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * `check REFS tableName`: the value is a reference to an object of the reference view [tableName].
 */
class RefsExpression private constructor() : ExpressionBase(), IResolvableNode {
    /**
     * The public constructor starts every node as neither synthetic nor resolved; only the blank
     * instance from createBlank leaves these flags unassigned.
     */
    constructor(check: IExpression, tableName: LongName) : this() {
        this.check = check
        this.tableName = tableName
        this.synthetic = false
        this.resolved = false
    }

    var check: IExpression by Property.Check
    var tableName: LongName by Property.TableName
    /**
     * These overrides satisfy IResolvableNode through data properties rather than backing fields.
     */
    override var synthetic: Boolean by Property.Synthetic
    override var resolved: Boolean by Property.Resolved

    override val description: IExpressionDescription
        get() = Description

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R = visitor.visitRefsExpression(this, param)

    object Property {
        val Check = NodeProperty<IExpression>("check", OPERAND_METADATA)
        val TableName = DataProperty<LongName>("tableName")
        val Synthetic = DataProperty<Boolean>("synthetic")
        val Resolved = DataProperty<Boolean>("resolved")
    }

    companion object Description : ExpressionDescriptionBase(
        ExpressionNature.PREDICATE, Property.Check, Property.TableName, Property.Synthetic, Property.Resolved
    ) {
        override fun createBlank(): RefsExpression = RefsExpression()
    }
}
