package com.e1c.g5.treesql.internal.lang.transformation.compound

import com.e1c.g5.datalayer.views.ITempTableView
import com.e1c.g5.treesql.ast.statements.CreateIndexStatement
import com.e1c.g5.treesql.ast.statements.CreateTempTableStatement
import com.e1c.g5.treesql.ast.statements.DeleteStatement
import com.e1c.g5.treesql.ast.statements.DropStatement
import com.e1c.g5.treesql.ast.statements.IInsertStatement
import com.e1c.g5.treesql.ast.statements.IStatement
import com.e1c.g5.treesql.ast.statements.SelectStatement
import com.e1c.g5.treesql.ast.statements.TruncateStatement
import com.e1c.g5.treesql.ast.statements.UpdateStatement
import com.e1c.g5.treesql.lang.execution.ColumnMapping

/**
 * Sealed representation of a sliced statement.
 *
 * Subclasses hold the [statement] together with metadata such as column mappings.
 */
internal sealed class SlicedStatement(
    open val statement: IStatement,
) {
    /** Sliced SELECT with column mappings. */
    class SlicedSelect(
        override val statement: SelectStatement,
        val mappings: List<ColumnMapping>,
    ) : SlicedStatement(statement)

    /** Sliced INSERT. */
    class SlicedInsert(
        override val statement: IInsertStatement,
    ) : SlicedStatement(statement)

    /** Sliced UPDATE. */
    class SlicedUpdate(
        override val statement: UpdateStatement,
    ) : SlicedStatement(statement)

    /** Sliced DELETE. */
    class SlicedDelete(
        override val statement: DeleteStatement,
    ) : SlicedStatement(statement)

    /** Sliced DROP. */
    class SlicedDrop(
        override val statement: DropStatement,
    ) : SlicedStatement(statement)

    /** Sliced TRUNCATE. */
    class SlicedTruncate(
        override val statement: TruncateStatement,
    ) : SlicedStatement(statement)

    /** Sliced CREATE TEMP TABLE with column mappings and the target temp-table view. */
    class SlicedCreateTempTable(
        override val statement: CreateTempTableStatement,
        val mappings: List<ColumnMapping>,
        val view: ITempTableView,
    ) : SlicedStatement(statement)

    /** Sliced CREATE INDEX. */
    class SlicedCreateIndex(
        override val statement: CreateIndexStatement,
    ) : SlicedStatement(statement)
}
