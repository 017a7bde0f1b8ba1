package com.e1c.g5.treesql.internal.lang.transformation.compound

import com.e1c.g5.datalayer.mapping.FieldMapping
import com.e1c.g5.datalayer.mapping.IDbFieldEssence
import com.e1c.g5.datalayer.mapping.IDbTypeRegistry
import com.e1c.g5.datalayer.mapping.SlotEssence
import com.e1c.g5.datalayer.mapping.typemapping.ITypesMapping
import com.e1c.g5.datalayer.mapping.typemapping.IValueDbConverterProvider
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.misc.checkStateSlow
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeNature
import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.datalayer.typemirrors.dbms.DB_TYPE_MAP
import com.e1c.g5.datalayer.typemirrors.g5.TypeDomainUtils
import com.e1c.g5.datalayer.types.TypeDomain
import com.e1c.g5.datalayer.typemirrors.spi.ITypeMirrorRegistry
import com.e1c.g5.datalayer.views.IField
import com.e1c.g5.datalayer.views.IView
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.related.ExpressionWithDirection
import com.e1c.g5.treesql.ast.statements.CreateIndexStatement
import com.e1c.g5.treesql.ast.statements.CreateTempTableStatement
import com.e1c.g5.treesql.ast.statements.DeleteStatement
import com.e1c.g5.treesql.ast.statements.DmlFieldEssence
import com.e1c.g5.treesql.ast.statements.DropStatement
import com.e1c.g5.treesql.ast.statements.ExpressionInsertValue
import com.e1c.g5.treesql.ast.statements.ExpressionSelectListItem
import com.e1c.g5.treesql.ast.statements.IFromListItem
import com.e1c.g5.treesql.ast.statements.IStatement
import com.e1c.g5.treesql.ast.statements.InsertSelectStatement
import com.e1c.g5.treesql.ast.statements.InsertValuesStatement
import com.e1c.g5.treesql.ast.statements.JoinFromListItem
import com.e1c.g5.treesql.ast.statements.NamedFromListItem
import com.e1c.g5.treesql.ast.statements.SelectStatement
import com.e1c.g5.treesql.ast.statements.SetExpressionsFieldValue
import com.e1c.g5.treesql.ast.statements.SubQueryFromListItem
import com.e1c.g5.treesql.ast.statements.TruncateStatement
import com.e1c.g5.treesql.ast.statements.UnionPart
import com.e1c.g5.treesql.ast.statements.UpdateStatement
import com.e1c.g5.treesql.ast.withPosition
import com.e1c.g5.treesql.ast.withoutParent
import com.e1c.g5.treesql.customsource.IExternalConnectionsManagerBase
import com.e1c.g5.treesql.internal.lang.schema.SelectView
import com.e1c.g5.treesql.internal.lang.schema.SelectViewFieldData
import com.e1c.g5.treesql.internal.lang.transformation.PredicateNormalizer
import com.e1c.g5.treesql.internal.lang.transformation.compound.expressions.IExpressionSlicerFactory
import com.e1c.g5.treesql.internal.lang.transformation.compound.expressions.IExpressionSlicingFacade
import com.e1c.g5.treesql.internal.lang.transformation.compound.expressions.checkTypeSystemId
import com.e1c.g5.treesql.internal.lang.transformation.compound.expressions.createExpressionSlicingFacade
import com.e1c.g5.treesql.internal.lang.transformation.compound.expressions.detached
import com.e1c.g5.treesql.internal.lang.transformation.compound.expressions.selectColumnMappingKey
import com.e1c.g5.treesql.internal.lang.transformation.context.linking.TableLinker
import com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation.ITypeCalculator
import com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation.getSelectItemTypeDomain
import com.e1c.g5.treesql.internal.lang.validation.getTargetTable
import com.e1c.g5.treesql.lang.execution.ColumnMapping
import com.e1c.g5rt.types.IG5Type

/**
 * Turns a statement of the domain type system into its database form. A value of a compound type
 * takes several database columns, one per slot and essence of its type (see [ITypesMapping]), so
 * every select column, written field, grouping and ordering expression is split into one expression
 * per column, and every predicate becomes a predicate over columns. The expressions are sliced by
 * an [IExpressionSlicingFacade]; the selects met on the way come back here.
 *
 * A select is sliced in place and keeps its identity: the columns of the subqueries of a FROM list
 * are recorded by select (see [selectColumnMappingKey]) before the expressions that read them are
 * sliced.
 *
 * The parameters stay parameters: the facade names one database parameter per slot and essence of a
 * domain parameter and keeps the slices in [IExpressionSlicingFacade.slicedParameters], so the
 * caller binds their values after slicing.
 */
@Suppress("LongParameterList", "TooManyFunctions")
internal class StatementSlicer(
    private val dbTypeRegistry: IDbTypeRegistry,
    private val converterProvider: IValueDbConverterProvider,
    private val domainTypeCalculator: ITypeCalculator,
    private val domainTypeCalculatorForDetached: ITypeCalculator,
    private val dbTypeCalculator: ITypeCalculator,
    private val typesMapping: ITypesMapping,
    private val typeMirrorRegistry: ITypeMirrorRegistry<IG5Type>,
    private val externalConnectionsManager: IExternalConnectionsManagerBase,
    private val slicerFactory: IExpressionSlicerFactory,
    private val tableLinker: TableLinker,
) {
    /**
     * The database columns of every select sliced so far, by select and column name. All the
     * facades made here share it, so a subquery sliced through one facade is found through another.
     */
    private val selectColumnMappings = HashMap<Int, Map<ShortName, FieldMapping>>()

    /**
     * A facade for one statement; pass the same one to [slice] to read the sliced parameters and
     * external sub-expressions after slicing.
     */
    fun createFacade(): IExpressionSlicingFacade = createExpressionSlicingFacade(
        dbTypeRegistry,
        converterProvider,
        domainTypeCalculator,
        domainTypeCalculatorForDetached,
        dbTypeCalculator,
        typesMapping,
        externalConnectionsManager,
        typeMirrorRegistry,
        selectColumnMappings,
        slicerFactory,
        this
    )

    /**
     * Slices [statement] in place. Predicates and values are then put where the database expects
     * them (see [PredicateNormalizer]).
     */
    fun slice(statement: IStatement, facade: IExpressionSlicingFacade = createFacade()): SlicedStatement {
        // Every branch yields the statement it sliced; only a select may yield a node other than
        // the one passed in, when an external connection slices it.
        val sliced = when (statement) {
            is SelectStatement -> sliceSelectWithMappings(facade, statement, null)
            is InsertValuesStatement -> {
                sliceInsertValues(facade, statement)
                SlicedStatement.SlicedInsert(statement)
            }
            is InsertSelectStatement -> {
                sliceInsertSelect(facade, statement)
                SlicedStatement.SlicedInsert(statement)
            }
            is UpdateStatement -> {
                sliceUpdate(facade, statement)
                SlicedStatement.SlicedUpdate(statement)
            }
            is DeleteStatement -> {
                sliceFromList(facade, statement.fromList)
                statement.where = statement.where?.let { slicePredicate(facade, it) }
                SlicedStatement.SlicedDelete(statement)
            }
            is CreateTempTableStatement -> {
                // The statement describes the table by its domain fields; the columns come from
                // the mappings.
                val view = tableLinker.getTempTableView(facade.domainTypeSystemContext, statement)
                // The columns follow from the declared field types, since a new table has no rows
                // or select to take them from.
                val columnsInfo = view.fields.map { getFieldSlicingInfo(facade.domainTypeSystemContext, it) }
                SlicedStatement.SlicedCreateTempTable(statement, ResultMapper.generate(view.fields, columnsInfo), view)
            }
            is DropStatement -> SlicedStatement.SlicedDrop(statement)
            is TruncateStatement -> SlicedStatement.SlicedTruncate(statement)
            is CreateIndexStatement -> SlicedStatement.SlicedCreateIndex(statement)
            else -> throw IllegalArgumentException("Unexpected statement ${statement.javaClass.simpleName}")
        }
        // This runs on every kind of statement, in the database type system, once all slicing is
        // done. So the slicers may leave predicates and values wherever slicing put them.
        PredicateNormalizer(converterProvider, dbTypeCalculator, true).normalize(facade.dbTypeSystemContext, sliced.statement)
        // The type system ids left in the sliced statement are checked against the domain and
        // database ones.
        checkStateSlow {
            checkTypeSystemId(sliced.statement, externalConnectionsManager, typeMirrorRegistry.typeSystemId, DB_TYPE_MAP.typeSystemId)
        }
        return sliced
    }

    /**
     * Slices a select met inside an expression. The result is taken out of its former parent, so
     * the calling slicer can put it into the expression it builds.
     */
    fun sliceSelect(facade: IExpressionSlicingFacade, select: SelectStatement, selectColumns: List<ColumnSlicingInfo>?): SelectStatement =
        sliceSelectWithMappings(facade, select, selectColumns).statement.withoutParent()

    /**
     * Without [selectColumns] every column is split by its own type; with them, column i is split
     * into the slots and essences of selectColumns[i], as when it is compared with another value.
     * The result is [select] itself, unless an external connection slices it into a new select.
     */
    private fun sliceSelectWithMappings(
        facade: IExpressionSlicingFacade,
        select: SelectStatement,
        selectColumns: List<ColumnSlicingInfo>?
    ): SlicedStatement.SlicedSelect {
        // The domain context is read from the facade at this point in the walk, so a select under
        // an external expression sees that connection's id.
        val domainContext = facade.domainTypeSystemContext
        // The layout is taken from the domain types before any node is changed.
        val columnsInfo = selectColumns ?: select.unionParts.first().selectList.indices.map { index ->
            getColumnSlicingInfo(domainContext.typesMapping, getSelectItemTypeDomain(domainContext, domainTypeCalculator, select, index))
        }
        // Names come from the first union part. The other parts must give the same number of
        // columns in the same order.
        val fields = getSelectFields(select)
        // Every ColumnMapping pairs a field with the columns of each slot and essence of its
        // ColumnSlicingInfo.
        val mappings = ResultMapper.generate(fields, columnsInfo)

        // A select of an external connection is sliced by that connection.
        domainContext.externalConnectionId?.let { externalConnectionId ->
            val slicedSelect = externalConnectionsManager.getSlicer(externalConnectionId)
                .sliceSelect(facade.externalSubExpressions, facade, select, mappings)
            // Both the original and the sliced select are recorded, so a lookup by either of them
            // finds the columns.
            recordColumnMappings(select, fields, mappings)
            recordColumnMappings(slicedSelect, fields, mappings)
            return SlicedStatement.SlicedSelect(slicedSelect, mappings)
        }

        // All parts are sliced with the same mappings, so every part yields the same columns, with
        // the same aliases, in the same order.
        for (part in select.unionParts) {
            sliceUnionPart(facade, part, mappings)
        }
        // The ORDER BY of the whole select is split like a part's: one item per column, in slot
        // and essence order.
        select.orderBy.replaceWith(sliceOrderBy(facade, select.orderBy))
        select.offset = select.offset?.let { sliceNumber(facade, it) }
        select.fetch = select.fetch?.let { sliceNumber(facade, it) }
        // Each index expression becomes one expression per column, so a compound value is indexed
        // over all its columns.
        select.indexBy.replaceWith(select.indexBy.flatMap { sliceAllColumns(facade, it) })

        // This select is recorded only after its parts are sliced. Its own subqueries were
        // recorded earlier, by their own calls.
        recordColumnMappings(select, fields, mappings)
        addCastsToConstNulls(facade.dbTypeSystemContext, dbTypeCalculator, select, mappings)
        return SlicedStatement.SlicedSelect(select, mappings)
    }

    /**
     * FROM first: the subqueries there must be sliced before the expressions that read their
     * columns.
     */
    private fun sliceUnionPart(facade: IExpressionSlicingFacade, part: UnionPart, mappings: List<ColumnMapping>) {
        sliceFromList(facade, part.fromList)
        part.top = part.top?.let { sliceNumber(facade, it) }

        // The new lists are put in only after every clause is sliced, so WHERE, GROUP BY, HAVING
        // and ORDER BY are sliced against the part as it was.
        val selectItems = part.selectList.mapIndexed { index, item ->
            // Asterisks are expanded before slicing, so every item is an expression here.
            val expression = (item as ExpressionSelectListItem).expression
            // One item per column. For example, a value whose slot 0 has a type id and a value
            // essence gives two items, each aliased by its column.
            mappings[index].columnSlots.flatMapIndexed { slot, columns ->
                columns.map { (essence, column) ->
                    ExpressionSelectListItem(
                        facade.sliceOrGenValueExpression(expression, essence.forSlot(slot)).detached(),
                        ShortName.unqualified(column.alias)
                    ).withPosition(item.position)
                }
            }
        }.flatten()
        part.where = part.where?.let { slicePredicate(facade, it) }
        // Grouping by a compound value means grouping by all its columns.
        val groupBy = part.groupBy.flatMap { sliceAllColumns(facade, it) }
        part.having = part.having?.let { slicePredicate(facade, it) }
        val orderBy = sliceOrderBy(facade, part.orderBy)

        part.selectList.replaceWith(selectItems)
        part.groupBy.replaceWith(groupBy)
        part.orderBy.replaceWith(orderBy)
    }

    private fun sliceFromList(facade: IExpressionSlicingFacade, fromList: List<IFromListItem>) {
        for (item in fromList) {
            sliceFromListItem(facade, item)
        }
    }

    private fun sliceFromListItem(facade: IExpressionSlicingFacade, item: IFromListItem) {
        when (item) {
            is SubQueryFromListItem -> {
                // Only a select sliced by an external connection comes back as a new node; it must
                // be taken out of its former parent before it is put here.
                val slicedSelect = sliceSelectWithMappings(facade, item.subQuery, null).statement
                if (slicedSelect !== item.subQuery) item.subQuery = slicedSelect.withoutParent()
            }
            is JoinFromListItem -> {
                sliceFromListItem(facade, item.left)
                sliceFromListItem(facade, item.right)
                // The condition is sliced after both sides, so the subqueries it reads are already
                // recorded.
                item.condition = item.condition?.let { slicePredicate(facade, it) }
            }
            // A named table is read through its mapped columns by the field slicer.
            else -> Unit
        }
    }

    private fun sliceInsertValues(facade: IExpressionSlicingFacade, statement: InsertValuesStatement) {
        // The target is looked up as a named table, the same way a FROM item is.
        val view = getView(facade, NamedFromListItem(statement.name))
        val fields = ArrayList<ShortName>()
        val values = ArrayList<ExpressionInsertValue>()
        val fieldEssences = ArrayList<DmlFieldEssence>()
        // zip stops at the shorter list, so a field without a value, or a value without a field,
        // is dropped.
        for ((fieldName, insertValue) in statement.fields.zip(statement.values)) {
            val field = view.getField(fieldName)
            // One field becomes one entry per column. For example, a field stored in three columns
            // gives its name three times, each with the value for one column. fieldEssences tells
            // the entries apart.
            for (target in getFieldColumns(facade.domainTypeSystemContext, field)) {
                fields.add(fieldName)
                values.add(ExpressionInsertValue(facade.sliceOrGenValueExpression(insertValue.expression, target).detached()))
                fieldEssences.add(DmlFieldEssence(field, target))
            }
        }
        statement.fields = fields
        statement.values.replaceWith(values)
        statement.fieldEssences = fieldEssences
    }

    /**
     * The select gives the values of the fields in their order, so its columns are split by the
     * types of the fields.
     */
    private fun sliceInsertSelect(facade: IExpressionSlicingFacade, statement: InsertSelectStatement) {
        val domainContext = facade.domainTypeSystemContext
        val view = getView(facade, NamedFromListItem(statement.name))
        val targetFields = statement.fields.map { view.getField(it) }
        // columnsInfo and fieldColumns come from the same field types, so column i of the select
        // lines up with entry i of the flattened field list.
        val columnsInfo = targetFields.map { getFieldSlicingInfo(domainContext, it) }
        val fieldColumns = targetFields.map { getFieldColumns(domainContext, it) }

        // As for a subquery, a new select from an external connection is detached before it
        // replaces the old one.
        val slicedSelect = sliceSelectWithMappings(facade, statement.select, columnsInfo).statement
        if (slicedSelect !== statement.select) statement.select = slicedSelect.withoutParent()

        // Each name is repeated once per column. For example, fields [A, B], where A takes two
        // columns and B one, become [A, A, B].
        statement.fields = statement.fields.zip(fieldColumns).flatMap { (name, columns) -> columns.map { name } }.toMutableList()
        statement.fieldEssences = targetFields.zip(fieldColumns).flatMap { (field, columns) ->
            columns.map { DmlFieldEssence(field, it) }
        }
    }

    private fun sliceUpdate(facade: IExpressionSlicingFacade, statement: UpdateStatement) {
        // Alignment has moved a named target into the FROM list, so the target is found by alias.
        val alias = checkNotNull(statement.alias) { "UPDATE target must be aligned to an alias" }
        val view = getView(facade, getTargetTable(statement.fromList, alias, statement.position))
        // The FROM list is sliced before the SET values and the WHERE clause, which may read its
        // subqueries.
        sliceFromList(facade, statement.fromList)

        val fieldValues = ArrayList<SetExpressionsFieldValue>()
        val fieldEssences = ArrayList<DmlFieldEssence>()
        for (fieldValue in statement.fieldValues) {
            val field = view.getField(fieldValue.field)
            for (target in getFieldColumns(facade.domainTypeSystemContext, field)) {
                val value = facade.sliceOrGenValueExpression(fieldValue.value, target).detached()
                fieldValues.add(SetExpressionsFieldValue(fieldValue.field, value).withPosition(fieldValue.position))
                fieldEssences.add(DmlFieldEssence(field, target))
            }
        }
        statement.where = statement.where?.let { slicePredicate(facade, it) }
        statement.fieldValues.replaceWith(fieldValues)
        statement.fieldEssences = fieldEssences
    }

    private fun slicePredicate(facade: IExpressionSlicingFacade, predicate: IExpression): IExpression =
        facade.slicePredicateExpression(predicate).detached()

    /**
     * TOP, OFFSET and FETCH are counts: the numeric column of slot 0.
     */
    private fun sliceNumber(facade: IExpressionSlicingFacade, expression: IExpression): IExpression {
        // TOP, OFFSET and FETCH always take the column of the Decimal mapping's essence, whatever
        // type the expression has.
        val essence = facade.domainTypeSystemContext.typesMapping.getMapping(PrimitiveTypeNature.Decimal).essence
        return facade.sliceValueExpression(expression, essence.forSlot(0)).detached()
    }

    /**
     * Every column of the value, in slot and essence order, as for grouping, ordering and indexing:
     * values are equal exactly when all their columns are.
     */
    private fun sliceAllColumns(facade: IExpressionSlicingFacade, expression: IExpression): List<IExpression> {
        val domainContext = facade.domainTypeSystemContext
        // getEssences gives one set per slot. The slot index is its position in that list.
        return domainContext.typesMapping.getEssences(domainTypeCalculator, expression, domainContext)
            .flatMapIndexed { slot, essences ->
                essences.map { essence -> facade.sliceValueExpression(expression, essence.forSlot(slot)).detached() }
            }
    }

    private fun sliceOrderBy(facade: IExpressionSlicingFacade, orderBy: List<ExpressionWithDirection>): List<ExpressionWithDirection> =
        orderBy.flatMap { item ->
            sliceAllColumns(facade, item.expression).map { column ->
                ExpressionWithDirection(column, item.direction).withPosition(item.position)
            }
        }

    private fun getView(facade: IExpressionSlicingFacade, table: NamedFromListItem): IView =
        tableLinker.getView(facade.domainTypeSystemContext, table)

    /**
     * The columns of a select for [ResultMapper], which takes only their names: the alias of each
     * item of the first union part, or a name after its position for an item without one. The
     * types of the columns are in their [ColumnSlicingInfo], so the fields are left untyped.
     */
    private fun getSelectFields(select: SelectStatement): List<IField> {
        // An item without an alias is named after its 1-based position. For example, item 0
        // becomes Field1.
        val fields = select.unionParts.first().selectList.mapIndexed { index, item ->
            val name = (item as? ExpressionSelectListItem)?.alias ?: ShortName.unqualified("Field${index + 1}")
            // The empty type domain is why the view must allow an unknown type.
            SelectViewFieldData(name, TypeDomain(emptySet()), index)
        }
        return SelectView(fields, select, allowUnknownType = true).fields
    }

    /**
     * The field slicer reads the columns of a subquery field through the facade.
     */
    private fun recordColumnMappings(select: SelectStatement, fields: List<IField>, mappings: List<ColumnMapping>) {
        // A later record for the same select replaces the earlier one. Only the column aliases are
        // kept, by slot and essence.
        selectColumnMappings[selectColumnMappingKey(select)] = fields.zip(mappings).associate { (field, mapping) ->
            field.name to FieldMapping(mapping.columnSlots.map { slot -> slot.mapValues { it.value.alias } })
        }
    }

    private fun getColumnSlicingInfo(typesMapping: ITypesMapping, type: TypeMirrorDomain): ColumnSlicingInfo =
        ColumnSlicingInfo(type.typeSet, typesMapping.getEssences(type).map { it.toList() })

    private fun getFieldSlicingInfo(typeSystemContext: ITypeSystemContext, field: IField): ColumnSlicingInfo {
        // The field's declared domain is turned into a type mirror, so it is mapped like the type
        // of an expression.
        val type = TypeDomainUtils.translateTypeDomain(typeSystemContext.typeMirrorRegistry, field.typeDomain)
        return ColumnSlicingInfo(type.typeSet, typeSystemContext.typesMapping.getEssences(type).map { it.toList() })
    }

    /**
     * The slots and essences of the columns that store the field.
     */
    private fun getFieldColumns(typeSystemContext: ITypeSystemContext, field: IField): List<SlotEssence> =
        getFieldSlicingInfo(typeSystemContext, field).essences.flatMapIndexed { slot, essences ->
            essences.map { it.forSlot(slot) }
        }

    /**
     * The node keeps the same list object. items must not be this list, since clear() would empty
     * it before addAll.
     */
    private fun <T> MutableList<T>.replaceWith(items: List<T>) {
        clear()
        addAll(items)
    }
}
