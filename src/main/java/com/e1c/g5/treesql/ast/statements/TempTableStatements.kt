/*
 * Models the four statements that act on a temp table named by a TempTableName: creating it with
 * field descriptions, indexing some of its fields, dropping it and truncating it. Only
 * CreateTempTableStatement holds child nodes, and only it is also a field source, so expressions
 * inside its own field descriptions resolve against it. The other three carry plain data. All four
 * follow the same node pattern of a private constructor used by Description.createBlank,
 * properties backed by delegates and a visitor accept.
 */
package com.e1c.g5.treesql.ast.statements

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.ast.DataProperty
import com.e1c.g5.treesql.ast.IQueryNodeDescription
import com.e1c.g5.treesql.ast.NodesProperty
import com.e1c.g5.treesql.ast.QueryNodeBase
import com.e1c.g5.treesql.ast.QueryNodeDescriptionBase
import com.e1c.g5.treesql.ast.statements.supplementary.IFieldDescription
import com.e1c.g5.treesql.ast.statements.supplementary.TempTableName
import com.e1c.g5.treesql.astprocessing.IQueryNodeVisitor

/**
 * `CREATE TEMP TABLE tempTableName (fields)`. The field expressions and default values of [fields]
 * refer to other fields of the same table, unqualified: the statement is their only field source
 * and has no alias.
 */
class CreateTempTableStatement private constructor() : QueryNodeBase(), IStatement, IQueryFieldsSource {
    constructor(tempTableName: TempTableName, fields: List<IFieldDescription>) : this() {
        this.tempTableName = tempTableName
        // fields is a val backed by its NodesProperty, so the descriptions are appended as
        // children rather than assigned.
        this.fields.addAll(fields)
    }

    var tempTableName: TempTableName by Property.TempTableName
    val fields: MutableList<IFieldDescription> by Property.Fields

    /**
     * The getter returns null on every call and there is no setter. Since the class is not an
     * ILeafFromListItem, generateAlias never gives it an alias either.
     */
    override val alias: ShortName?
        get() = null

    override val description: IQueryNodeDescription
        get() = Description

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R = visitor.visitCreateTempTableStatement(this, param)

    object Property {
        val TempTableName = DataProperty<TempTableName>("tempTableName")
        val Fields = NodesProperty<IFieldDescription>("fields")
    }

    companion object Description : QueryNodeDescriptionBase(Property.TempTableName, Property.Fields) {
        override fun createBlank(): CreateTempTableStatement = CreateTempTableStatement()
    }
}

/** `CREATE INDEX ON tempTableName (fields)`. */
class CreateIndexStatement private constructor() : QueryNodeBase(), IStatement {
    constructor(tempTableName: TempTableName, fields: List<ShortName>) : this() {
        this.tempTableName = tempTableName
        // Index fields are plain names copied into a new list, not child nodes as in
        // CreateTempTableStatement.
        this.fields = fields.toMutableList()
    }

    var tempTableName: TempTableName by Property.TempTableName
    var fields: MutableList<ShortName> by Property.Fields

    override val description: IQueryNodeDescription
        get() = Description

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R = visitor.visitCreateIndexStatement(this, param)

    object Property {
        val TempTableName = DataProperty<TempTableName>("tempTableName")
        // Stored as data, so a visitor walking child nodes does not descend into the index column
        // names.
        val Fields = DataProperty<MutableList<ShortName>>("fields")
    }

    companion object Description : QueryNodeDescriptionBase(Property.TempTableName, Property.Fields) {
        override fun createBlank(): CreateIndexStatement = CreateIndexStatement()
    }
}

/** `DROP tempTableName`. */
class DropStatement private constructor() : QueryNodeBase(), IStatement {
    /**
     * Carries only the table name and no child nodes.
     */
    constructor(tempTableName: TempTableName) : this() {
        this.tempTableName = tempTableName
    }

    var tempTableName: TempTableName by Property.TempTableName

    override val description: IQueryNodeDescription
        get() = Description

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R = visitor.visitDropStatement(this, param)

    object Property {
        val TempTableName = DataProperty<TempTableName>("tempTableName")
    }

    companion object Description : QueryNodeDescriptionBase(Property.TempTableName) {
        override fun createBlank(): DropStatement = DropStatement()
    }
}

/** `TRUNCATE tempTableName`. */
class TruncateStatement private constructor() : QueryNodeBase(), IStatement {
    /**
     * Same shape as DropStatement: only the visitor method and the Description tell the two apart.
     */
    constructor(tempTableName: TempTableName) : this() {
        this.tempTableName = tempTableName
    }

    var tempTableName: TempTableName by Property.TempTableName

    override val description: IQueryNodeDescription
        get() = Description

    override fun <R, P> accept(visitor: IQueryNodeVisitor<R, P>, param: P): R = visitor.visitTruncateStatement(this, param)

    object Property {
        val TempTableName = DataProperty<TempTableName>("tempTableName")
    }

    companion object Description : QueryNodeDescriptionBase(Property.TempTableName) {
        override fun createBlank(): TruncateStatement = TruncateStatement()
    }
}
