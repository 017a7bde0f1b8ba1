package com.e1c.g5.treesql.internal.lang.transformation.compound.expressions

import com.e1c.g5.datalayer.mapping.FieldMapping
import com.e1c.g5.datalayer.mapping.IDbFieldEssence
import com.e1c.g5.datalayer.mapping.IDbTypeRegistry
import com.e1c.g5.datalayer.mapping.SlotEssence
import com.e1c.g5.datalayer.mapping.typemapping.ITypesMapping
import com.e1c.g5.datalayer.mapping.typemapping.IValueDbConverterProvider
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.misc.SimpleStack
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMirror
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeNature
import com.e1c.g5.datalayer.typemirrors.TypeMirror
import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.datalayer.typemirrors.dbms.DB_TYPE_MAP
import com.e1c.g5.datalayer.typemirrors.dbms.DbTypeMirrorRegistry
import com.e1c.g5.datalayer.typemirrors.g5.G5TypeMirrorRegistry
import com.e1c.g5.datalayer.typemirrors.g5.G5_TYPE_MAP
import com.e1c.g5.datalayer.typemirrors.spi.ITypeMirrorRegistry
import com.e1c.g5.treesql.ExternalSubExpression
import com.e1c.g5.treesql.ast.FakeNode
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.TupleExpression
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.ast.expressions.value.ParameterExpression
import com.e1c.g5.treesql.ast.misc.deepCopy
import com.e1c.g5.treesql.ast.nodeSequence
import com.e1c.g5.treesql.ast.statements.SelectStatement
import com.e1c.g5.treesql.customsource.IExternalConnectionsManagerBase
import com.e1c.g5.treesql.internal.lang.transformation.compound.ColumnSlicingInfo
import com.e1c.g5.treesql.internal.lang.transformation.compound.ITypeSystemContext
import com.e1c.g5.treesql.internal.lang.transformation.compound.StatementSlicer
import com.e1c.g5.treesql.internal.lang.transformation.compound.TypeSystemContext
import com.e1c.g5.treesql.internal.lang.transformation.compound.getEssences
import com.e1c.g5.treesql.internal.lang.transformation.compound.getSlotEssencePostfix
import com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation.ITypeCalculator
import com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation.getSlicedExpressionTypeDomain
import com.e1c.g5rt.types.IG5Type

@Suppress("LongParameterList")
internal fun createExpressionSlicingFacade(
    dbTypeRegistry: IDbTypeRegistry,
    converterProvider: IValueDbConverterProvider,
    domainTypeCalculator: ITypeCalculator,
    domainTypeCalculatorForDetached: ITypeCalculator,
    dbTypeCalculator: ITypeCalculator,
    typesMapping: ITypesMapping,
    externalConnectionsManager: IExternalConnectionsManagerBase,
    typeMirrorRegistry: ITypeMirrorRegistry<IG5Type>,
    selectColumnMappings: Map<Int, Map<ShortName, FieldMapping>>,
    slicerFactory: IExpressionSlicerFactory,
    statementSlicer: StatementSlicer
): IExpressionSlicingFacade {
    // Note the order: typeMirrorRegistry comes before externalConnectionsManager here, the reverse
    // of this function's own parameters.
    return ExpressionSlicingFacade(
        dbTypeRegistry,
        converterProvider,
        domainTypeCalculator,
        domainTypeCalculatorForDetached,
        dbTypeCalculator,
        typesMapping,
        typeMirrorRegistry,
        externalConnectionsManager,
        selectColumnMappings,
        slicerFactory,
        statementSlicer
    )
}

/**
 * Pushes the same connection id onto both the domain and the db type-system contexts, runs the
 * block, then pops both in reverse order. A null id is pushed too, so the block can run on the
 * main type system while nested inside an external one.
 */
internal inline fun <T> IExpressionSlicingFacade.withExternalConnectionId(
    externalConnectionId: Int?,
    block: () -> T

): T {
    val domainContext = this.domainTypeSystemContext
    domainContext.addExternalConnectionId(externalConnectionId)
    val dbContext = this.dbTypeSystemContext
    dbContext.addExternalConnectionId(externalConnectionId)
    // If block throws, neither pop runs and both contexts keep the pushed id. Callers that catch
    // and go on will see a stale external connection id.
    val result = block()
    // Pops in reverse order of the pushes, so the two contexts stay paired like a stack.
    dbContext.popLastExternalConnectionId()
    domainContext.popLastExternalConnectionId()
    return result
}


/**
 * Slices the expressions of one statement. Each expression is handed to the slicer of its kind
 * made by [slicerFactory]; selects are handed back to [statementSlicer]. The facade keeps the
 * parameters and external sub-expressions it has sliced, so the caller can bind their values to
 * the database parameters afterwards.
 *
 * [selectColumnMappings] holds, by the identity hash of a sliced select (see
 * [selectColumnMappingKey]), the database columns of each of its columns; the statement slicer
 * fills it as it slices the subqueries of the FROM lists, before the expressions that read them.
 */
@Suppress("LongParameterList", "TooManyFunctions")
internal class ExpressionSlicingFacade(
    private val dbTypeRegistry: IDbTypeRegistry,
    private val converterProvider: IValueDbConverterProvider,
    private val domainTypeCalculator: ITypeCalculator,
    private val domainTypeCalculatorForDetached: ITypeCalculator,
    private val dbTypeCalculator: ITypeCalculator,
    typesMapping: ITypesMapping,
    typeMirrorRegistry: ITypeMirrorRegistry<IG5Type>,
    externalConnectionsManager: IExternalConnectionsManagerBase,
    private val selectColumnMappings: Map<Int, Map<ShortName, FieldMapping>>,
    private val slicerFactory: IExpressionSlicerFactory,
    private val statementSlicer: StatementSlicer,
) : IExpressionSlicingFacade {

    override val domainTypeSystemContext: ITypeSystemContext =
        TypeSystemContext.create(typesMapping, typeMirrorRegistry, externalConnectionsManager)

    override val dbTypeSystemContext: ITypeSystemContext = DbTypeSystemContext()

    /**
     * One visitor serves every expression: it keeps no state between nodes.
     */
    private val expressionSlicer = ExpressionSlicer(slicerFactory, this)

    private val mutableSlicedParameters = LinkedHashMap<ShortName, ParameterSlice>()
    private val slicedParameterNames = HashMap<ParameterSlice, ShortName>()
    private val slicedParameterTypes = HashMap<ShortName, TypeMirrorDomain>()

    private val mutableExternalSubExpressions = LinkedHashMap<ShortName, ExternalSubExpression>()
    private val slicedExternalSubExpressionNames = HashMap<Triple<ShortName, Int, IDbFieldEssence>, ShortName>()

    override val slicedParameters: Map<ShortName, ParameterSlice>
        get() = mutableSlicedParameters

    override val externalSubExpressions: Map<ShortName, ExternalSubExpression>
        get() = mutableExternalSubExpressions

    private val typesMapping: ITypesMapping
        get() = domainTypeSystemContext.typesMapping

    override fun sliceValueExpression(expression: IExpression, target: SlotEssence): IExpression =
        expressionSlicer.visit(expression, target)

    /**
     * Slices the expression when its type has the target column. Otherwise the column is made up:
     * the type id of slot 0 is generated from the type of the expression, and any other column is
     * NULL, as a value of that type never fills it.
     */
    override fun sliceOrGenValueExpression(expression: IExpression, target: SlotEssence): IExpression {
        val essences = typesMapping.getEssences(domainTypeCalculator, expression, domainTypeSystemContext)
        return when {
            essences.getOrNull(target.slot)?.contains(target.essence) == true -> sliceValueExpression(expression, target)
            target.essence.isTypeIdPart && target.slot == 0 -> generateTypeIdExpression(expression, target.essence)
            else -> ConstantExpression.Description.nullConst()
        }
    }

    /**
     * A predicate is the boolean value column of slot 0.
     */
    override fun slicePredicateExpression(expression: IExpression): IExpression =
        sliceValueExpression(expression, typesMapping.getMapping(PrimitiveTypeNature.Boolean).essence.forSlot(0))

    /**
     * The type id that identifies the type of the value on its own.
     */
    override fun sliceExpressionType(expression: IExpression): IExpression =
        generateTypeIdExpression(expression, typesMapping.essenceDescription.typeEssence)

    override fun sliceAsTupleNotSingle(node: IExpression, slots: List<Set<IDbFieldEssence>>): IExpression =
        TupleExpression(
            slots.flatMapIndexed { slot, essences ->
                essences.map { essence -> sliceOrGenValueExpression(node, essence.forSlot(slot)) }
            }
        )

    /**
     * NULL exactly when the value of the expression is NULL. A value that is never NULL gets a
     * constant, the NULL value gets the NULL constant, and any other value gets the column of slot 0
     * that is NULL only for NULL: the type id if the value has one, otherwise its only value column.
     */
    override fun getNullableMarker(expression: IExpression): IExpression {
        val type = domainTypeCalculator.getExpressionType(domainTypeSystemContext, expression)
        return when {
            !type.isNullable -> ConstantExpression.Description.boolTrue()
            type.typeSet.all { it == domainTypeSystemContext.typeMap.null_ } -> ConstantExpression.Description.nullConst()
            else -> {
                val slotEssences = typesMapping.getEssences(type).first()
                val typeEssence = typesMapping.essenceDescription.typeEssence
                val markerEssence = if (typeEssence in slotEssences) typeEssence else slotEssences.first()
                sliceValueExpression(expression, markerEssence.forSlot(0))
            }
        }
    }

    /**
     * The expression must have a single type apart from NULL; an expression of the NULL type only
     * has no type id, so it gets NULL.
     */
    override fun generateStaticTypeIdExpression(node: IExpression, essence: IDbFieldEssence): IExpression {
        val typeMap = domainTypeSystemContext.typeMap
        val types = domainTypeCalculator.getExpressionType(domainTypeSystemContext, node).typeSet - typeMap.null_
        return if (types.isEmpty()) ConstantExpression.Description.nullConst()
        else generateStaticTypeIdExpression(types.single(), essence)
    }

    /**
     * The database id of the type, in the form the column of the essence stores.
     */
    override fun generateStaticTypeIdExpression(type: TypeMirror, essence: IDbFieldEssence): IExpression {
        require(essence.isTypeIdPart) { "${essence.textId} is not a type id part" }
        val typeId = dbTypeRegistry.getDbTypeId(type)
        return ConstantExpression.Description.arbitrary(converterProvider.getConverter(essence.valueNature).convertToDb(typeId))
    }

    override fun generateTypeIdExpression(node: IExpression, essence: IDbFieldEssence): IExpression =
        slicerFactory.getTypeIdExpressionGenerator(this).generate(node, essence)

    override fun sliceSelect(select: SelectStatement, selectColumns: List<ColumnSlicingInfo>?): SelectStatement =
        statementSlicer.sliceSelect(this, select, selectColumns)

    override fun getSelectColumnFieldMapping(select: SelectStatement, column: ShortName): FieldMapping =
        selectColumnMappings[selectColumnMappingKey(select)]?.get(column)
            ?: throw IllegalStateException("No database columns for column $column of $select; the select must be sliced first")

    override fun getSlicedParameterName(domainParameter: ParameterExpression, slot: Int, essence: IDbFieldEssence): ShortName {
        val slice = ValueParameterSlice(domainParameter.name, domainParameter.derivative, slot, essence)
        return registerParameterSlice(slice, getSlotEssencePostfix(slot, essence)) {
            getSlicedExpressionTypeDomain(typesMapping, domainParameterType(domainParameter), essence.forSlot(slot))
        }
    }

    /**
     * A list parameter is passed as one database parameter whose rows hold the columns of all the
     * targets; it has a type of its own only when there is one target.
     */
    override fun getSlicedParameterName(domainParameter: ParameterExpression, targets: List<SlotEssence>): ShortName {
        val slice = ListParameterSlice(domainParameter.name, targets)
        return registerParameterSlice(slice, "_L") {
            targets.singleOrNull()?.let { getSlicedExpressionTypeDomain(typesMapping, domainParameterType(domainParameter), it) }
        }
    }

    override fun getSlicedParameterType(name: ShortName): TypeMirrorDomain =
        slicedParameterTypes[name]
            ?: throw IllegalArgumentException("Sliced parameter $name is unknown or has no single type")

    /**
     * Each slot and essence of a sub-expression is computed apart, as a database expression of the
     * main type system.
     */
    override fun getSlicedExternalSubExpressionName(
        name: ShortName,
        externalSubExpression: ExternalSubExpression.Domain,
        slot: Int,
        essence: IDbFieldEssence
    ): ShortName = slicedExternalSubExpressionNames.getOrPut(Triple(name, slot, essence)) {
        val slicedName = uniqueName(name.namePlain + getSlotEssencePostfix(slot, essence)) {
            it in mutableExternalSubExpressions
        }
        val expression = withExternalConnectionId(null) {
            sliceOrGenValueExpression(externalSubExpression.expression, essence.forSlot(slot))
        }
        mutableExternalSubExpressions[slicedName] = ExternalSubExpression.Sliced(expression.detached(), name, slot, essence)
        slicedName
    }

    /**
     * Types every expression of the detached tree, children first, so the slicers can read the
     * types of nodes that the domain calculator never saw.
     */
    override fun <TExpression : IExpression> prepareDetachedDomainExpressionType(expression: TExpression): TExpression {
        expression.nodeSequence().filterIsInstance<IExpression>().toList().asReversed().forEach {
            if (it.typeDomain == null) {
                it.typeDomain = domainTypeCalculatorForDetached.getExpressionType(domainTypeSystemContext, it)
            }
        }
        return expression
    }

    private fun domainParameterType(domainParameter: ParameterExpression): TypeMirrorDomain =
        domainTypeCalculator.getExpressionType(domainTypeSystemContext, domainParameter)

    /**
     * An equal slice gets the name it got first; a new one is named after its domain parameter and
     * [postfix], with a number added when that name is taken.
     */
    private inline fun registerParameterSlice(
        slice: ParameterSlice,
        postfix: String,
        type: () -> TypeMirrorDomain?
    ): ShortName {
        slicedParameterNames[slice]?.let { return it }
        val name = uniqueName(slice.domainName.namePlain + postfix) { it in mutableSlicedParameters }
        mutableSlicedParameters[name] = slice
        slicedParameterNames[slice] = name
        type()?.let { slicedParameterTypes[name] = it }
        return name
    }

    private inline fun uniqueName(base: String, isTaken: (ShortName) -> Boolean): ShortName {
        var name = ShortName.unqualified(base)
        var index = 2
        while (isTaken(name)) {
            name = ShortName.unqualified("$base$index")
            index++
        }
        return name
    }

    /**
     * The database type system: primitive types only, and no types mapping. The external
     * connection ids are stacked as in the domain context, so both switch together (see
     * withExternalConnectionId).
     */
    private class DbTypeSystemContext : ITypeSystemContext {
        private val externalConnectionIdStack = SimpleStack<Int?>(null)

        override val externalConnectionId: Int?
            get() = externalConnectionIdStack.current

        override val externalConnectionStackLevel: Int
            get() = externalConnectionIdStack.currentLevel

        override fun addExternalConnectionId(externalConnectionId: Int?) {
            externalConnectionIdStack.enter(externalConnectionId)
        }

        override fun popLastExternalConnectionId() {
            externalConnectionIdStack.leave()
        }

        override val typesMapping: ITypesMapping
            get() = throw UnsupportedOperationException("typesMapping::get on the database type system context")

        override val typeMirrorRegistry: ITypeMirrorRegistry<IG5Type>
            get() = DbHostTypeMirrorRegistry

        override val externalAware: Boolean
            get() = true
    }

    /**
     * The database mirrors of the standard host types: each host type gets the database mirror of
     * the primitive nature it has in the domain type system.
     */
    private object DbHostTypeMirrorRegistry : ITypeMirrorRegistry<IG5Type> {
        private val hostTypeMirrors = G5TypeMirrorRegistry()

        override val typeMap get() = DB_TYPE_MAP

        override fun findTypeMirror(hostType: IG5Type): TypeMirror? =
            (hostTypeMirrors.findTypeMirror(hostType) as? PrimitiveTypeMirror)?.let { DB_TYPE_MAP[it.nature] }

        override fun getHostType(typeMirror: TypeMirror): IG5Type =
            hostTypeMirrors.getHostType(G5_TYPE_MAP[DbTypeMirrorRegistry.getHostType(typeMirror)])
    }
}

/**
 * The key of [select] in the select column mappings of the facade: the sliced select keeps its
 * identity, so the columns recorded for it are found again through the linked fields that read it.
 */
internal fun selectColumnMappingKey(select: SelectStatement): Int = System.identityHashCode(select)

/**
 * A sliced expression may be a node of the domain tree; a copy is put into the new place then.
 */
internal fun IExpression.detached(): IExpression = if (parent === FakeNode) this else deepCopy(true)
