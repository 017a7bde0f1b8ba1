/*
 * Sets up the data-layer side that the example queries run against. Views are lists of typed
 * fields, found by name through an in-memory view provider. Host values are converted through the
 * standard type mirrors, and each stored value maps onto columns: a type id column plus one value
 * column per primitive nature. The slicers split compound values into those columns.
 * exampleFacility wires these objects into a TreeSqlDomainFacility, and the same mapping, registry
 * and converter provider singletons are handed again to the slicer factory that is built for each
 * statement.
 */
package com.e1c.g5.treesql.example

import com.e1c.g5.datalayer.mapping.EssenceDescription
import com.e1c.g5.datalayer.mapping.IDbFieldEssence
import com.e1c.g5.datalayer.mapping.IDbTypeRegistry
import com.e1c.g5.datalayer.mapping.typemapping.ITypesMapping
import com.e1c.g5.datalayer.mapping.typemapping.IValueDbConverter
import com.e1c.g5.datalayer.mapping.typemapping.IValueDbConverterProvider
import com.e1c.g5.datalayer.mapping.typemapping.PrimitiveTypeMapping
import com.e1c.g5.datalayer.typemirrors.Length
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMirror
import com.e1c.g5.datalayer.typemirrors.StringTypeDescriptor
import com.e1c.g5.datalayer.typemirrors.StructuralTypeMirror
import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.treesql.DerivativeParameterContainer
import com.e1c.g5.treesql.ExternalSubExpressionsContainer
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.aggregate.UnaryAggregateExpression
import com.e1c.g5.treesql.customsource.IExternalConnectionsManagerBase
import com.e1c.g5.treesql.internal.lang.functions.IFunctionRegistry
import com.e1c.g5.treesql.internal.lang.transformation.compound.expressions.ExpressionSlicerFactoryBase
import com.e1c.g5.treesql.internal.lang.transformation.compound.expressions.IExpressionSlicingFacade
import com.e1c.g5.treesql.internal.lang.transformation.compound.expressions.ITypeIdExpressionGenerator
import com.e1c.g5.treesql.internal.lang.transformation.compound.expressions.aggregate.UnaryAggregateExpressionSlicer
import com.e1c.g5.treesql.internal.lang.transformation.context.linking.FieldLinker
import com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation.ITypeCalculator
import com.e1c.g5.treesql.internal.lang.transformation.nullableExpression
import com.e1c.g5.treesql.lang.execution.IAccessControl
import com.e1c.g5.treesql.lang.parameters.ParameterMetaContainer
import com.e1c.g5.treesql.virtualview.IVirtualViewProcessingProvider
import com.e1c.g5rt.types.utils.INamespaceContext
import org.threeten.bp.DayOfWeek
import com.e1c.g5.datalayer.mapping.NameBasedDbTypeRegistry
import com.e1c.g5.datalayer.misc.createDefaultCollator
import com.e1c.g5.datalayer.types.misc.ns.UserNamespaceContext
import com.e1c.g5.treesql.customsource.FakeExternalConnectionsManagerBase
import com.e1c.g5.treesql.g5rt.text.g5RtTextGeneratorFactory
import com.e1c.g5.treesql.internal.lang.schema.FieldExpressionProvider
import com.e1c.g5.treesql.lang.TreeSqlDomainFacility
import com.e1c.g5.treesql.lang.execution.AllAccess
import com.e1c.g5.treesql.lang.execution.createG5FunctionRegistry
import com.e1c.g5.treesql.virtualview.CompoundVirtualViewProcessingProvider
import com.e1c.g5rt.utils.common.LangAlias
import java.util.IdentityHashMap
import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.typemirrors.BaseValueConverter
import com.e1c.g5.datalayer.typemirrors.TypeMirror
import com.e1c.g5.datalayer.typemirrors.g5.G5TypeMirrorRegistry
import com.e1c.g5.datalayer.typemirrors.g5.G5_TYPE_MAP
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeNature
import com.e1c.g5.datalayer.typemirrors.spi.ITypeMirrorRegistry
import com.e1c.g5.datalayer.types.IReferenceType
import com.e1c.g5.datalayer.types.TypeDomain
import com.e1c.g5.datalayer.views.IField
import com.e1c.g5.datalayer.views.INamedView
import com.e1c.g5.datalayer.views.IReferenceView
import com.e1c.g5.datalayer.views.ITableView
import com.e1c.g5.datalayer.views.IViewProvider
import com.e1c.g5.datalayer.views.impl.FieldData
import com.e1c.g5.datalayer.views.impl.ViewBase
import com.e1c.g5rt.types.IG5Type
import com.e1c.g5rt.types.base.BooleanG5Type
import com.e1c.g5rt.types.base.DateG5Type
import com.e1c.g5rt.types.base.NullG5Type
import com.e1c.g5rt.types.base.NumberG5Type
import com.e1c.g5rt.types.base.StringG5Type
import com.e1c.g5rt.types.utils.QNames
import java.math.BigDecimal
import org.threeten.bp.LocalDate

/** The caller's part: a table of the data layer's own view classes. */
class TableView(override val name: LongName, fields: List<FieldData>) : ViewBase(fields), ITableView {
    /**
     * No field is declared as a key; KeyedTableView is the variant whose key is Ref.
     */
    override val keyFields: List<IField> get() = emptyList()
}

/**
 * Both ShortName arguments of FieldData get the same name, and the types go into a set, so a
 * repeated type collapses; for example, field("Value", StringG5Type, NumberG5Type, stringLength =
 * 20) gives a two-type domain with length 20.
 */
fun field(name: String, vararg types: IG5Type, stringLength: Int = 0) =
    FieldData(ShortName.unqualified(name), ShortName.unqualified(name), TypeDomain(types.toSet(), stringLength))

/** The caller's part: the views the example's queries read. */
class InMemoryViewProvider(private val views: List<INamedView>) : IViewProvider {
    // Returns the list exactly as given to the constructor.
    override fun getAllViews(): List<INamedView> = views

    // Keeps every view that nameFits accepts, so the result may hold zero, one or several views.
    override fun findView(ownerName: QNames?, name: LongName): List<INamedView> = views.filter { it.nameFits(ownerName, name) }

    // Finding a view by reference type always yields null here; ReferenceViewProvider is the
    // provider that answers by type.
    override fun findView(type: IReferenceType): IReferenceView? = null
}

/**
 * Added also allows NullG5Type; getEssences drops typeMap.null_ before counting the types of a
 * domain.
 */
val PRODUCTS = TableView(LongName.unqualified("Products"), listOf(
    field("Name", StringG5Type, stringLength = 50),
    field("Price", NumberG5Type),
    field("Added", DateG5Type, NullG5Type),
))

val ORDERS = TableView(LongName.unqualified("Orders"), listOf(
    field("Product", StringG5Type, stringLength = 50),
    field("Quantity", NumberG5Type),
))

/** The caller's part: the data layer's mirrors of the runtime's standard types. */
object ExampleTypeMirrorRegistry : G5TypeMirrorRegistry()

/** The caller's part: host values are already base values, apart from Int numbers. */
object ExampleBaseValueConverter : BaseValueConverter<IG5Type>(ExampleTypeMirrorRegistry) {
    // Chooses the type by the value's runtime class: any Number, whether Int, Long or BigDecimal,
    // becomes NumberG5Type, and anything not listed gives null.
    override fun getHostType(hostValue: Any): IG5Type? = when (hostValue) {
        is Boolean -> BooleanG5Type
        is Number -> NumberG5Type
        is String -> StringG5Type
        is LocalDate -> DateG5Type
        else -> null
    }

    // Only Int is widened to BigDecimal, via Long (7 becomes BigDecimal 7); other numbers, strings
    // and dates pass through unchanged, and typeMirror is not consulted.
    override fun convertToBase(hostValue: Any, typeMirror: TypeMirror): Any? =
        if (hostValue is Int) BigDecimal.valueOf(hostValue.toLong()) else hostValue
}

/**
 * This provider omits Items, so expression validation cannot see that view.
 */
val VIEW_PROVIDER = InMemoryViewProvider(listOf(PRODUCTS, ORDERS))

/** A view whose field Value holds a string or a number: a compound type, stored in several columns. */
val ITEMS = TableView(LongName.unqualified("Items"), listOf(
    field("Name", StringG5Type, stringLength = 50),
    field("Value", StringG5Type, NumberG5Type, stringLength = 20),
))

/**
 * Adds Items to the views of VIEW_PROVIDER, so slicing can read the compound field Value.
 */
val SLICING_VIEW_PROVIDER = InMemoryViewProvider(listOf(PRODUCTS, ORDERS, ITEMS))

/** The caller's part: the columns of a stored value, a type id and one value column per nature. */
enum class ExampleEssence(
    override val namePostfix: String,
    override val isTypeIdPart: Boolean,
    override val valueNature: PrimitiveTypeNature,
) : IDbFieldEssence {
    // TYPE is the only essence with isTypeIdPart true; its String nature matches the string
    // descriptor that getEssenceTypeDescriptorAndNullability gives type id columns.
    TYPE("TYPE", true, PrimitiveTypeNature.String),
    BOOLEAN("L", false, PrimitiveTypeNature.Boolean),
    NUMBER("N", false, PrimitiveTypeNature.Decimal),
    STRING("S", false, PrimitiveTypeNature.String),
    DATE("D", false, PrimitiveTypeNature.LocalDate);

    // textId is the same text as namePostfix.
    override val textId: String get() = namePostfix
}

/**
 * The caller's part: a value of one type takes the column of its nature in slot 0, a value of
 * several types takes the type id column too.
 */
object ExampleTypesMapping : ITypesMapping {
    /**
     * TYPE is dropped first because it shares the String nature with STRING; associateBy keeps the
     * last entry per key, so two value essences with one nature would leave only the later one.
     */
    private val byNature = ExampleEssence.entries.filter { !it.isTypeIdPart }.associateBy { it.valueNature }

    override val typeMap = G5_TYPE_MAP

    override val essenceDescription = EssenceDescription(ExampleEssence.entries, ExampleEssence.TYPE)

    /**
     * Covers Boolean, Decimal, String and LocalDate; any other nature throws
     * IllegalArgumentException.
     */
    override fun getMapping(nature: PrimitiveTypeNature) =
        PrimitiveTypeMapping(nature, byNature[nature] ?: throw IllegalArgumentException("No column for $nature"))

    /**
     * Always returns a single slot; for example {String, Number} gives {TYPE, S, N}, {String}
     * gives {S}, {Date, null} gives {D}, and {null} alone gives {TYPE}. Every non-null type must
     * be a PrimitiveTypeMirror, or the cast throws.
     */
    override fun getEssences(types: Set<TypeMirror>): List<Set<IDbFieldEssence>> {
        val values = types - typeMap.null_
        val essences = essenceDescription.valueHelper.createSet()
        // The condition is true for zero types as well as for two or more, so only a domain with
        // exactly one non-null type goes without the type id column.
        if (values.size != 1) essences += ExampleEssence.TYPE
        values.forEach { essences += getMapping((it as PrimitiveTypeMirror).nature).essence }
        return listOf(essences)
    }

    /**
     * Returns 1 for every structural type, whatever its kind.
     */
    override fun getSlotsShift(type: StructuralTypeMirror) = 1

    /**
     * A type id column is a non-exact string of up to 64 and is nullable only if the domain is
     * nullable. A value column is also nullable when the domain has more than one non-null type.
     * For Items.Value ({String, Number}, no null), S and N come out nullable while TYPE does not.
     */
    override fun getEssenceTypeDescriptorAndNullability(typeDomain: TypeMirrorDomain, slot: Int, essence: IDbFieldEssence) =
        if (essence.isTypeIdPart) StringTypeDescriptor.create(Length.Limited.create(64, isExact = false)) to typeDomain.isNullable
        else typeDomain.typeDescriptor(essence.valueNature) to (typeDomain.isNullable || (typeDomain.typeSet - typeMap.null_).size > 1)
}

/** The caller's part: the database keeps the base values as they are, but a date as the moment it starts. */
object ExampleValueDbConverterProvider : IValueDbConverterProvider {
    /**
     * Every nature gets the same behaviour, through a new converter object on each call.
     */
    override fun getConverter(nature: PrimitiveTypeNature) = object : IValueDbConverter {
        // A LocalDate becomes the LocalDateTime at midnight of that day; every other value, null
        // included, is returned as is.
        override fun convertToDb(value: Any?) = if (value is LocalDate) value.atStartOfDay() else value
    }
}

/**
 * The caller's part: the slicers of this database. MIN and MAX of compound values are not
 * supported; a type id that is not stored is the static id of the value's only type.
 */
@Suppress("LongParameterList")
class ExampleExpressionSlicerFactory(
    typesMapping: ITypesMapping, typeMirrorRegistry: ITypeMirrorRegistry<IG5Type>,
    externalConnectionsManager: IExternalConnectionsManagerBase, dbTypeRegistry: IDbTypeRegistry, viewProvider: IViewProvider,
    converterProvider: IValueDbConverterProvider, domainTypeCalculator: ITypeCalculator, dbTypeCalculator: ITypeCalculator,
    fieldLinker: FieldLinker, externalSubExpressionsContainer: ExternalSubExpressionsContainer,
    parameterContainer: ParameterMetaContainer, derivativeParameterContainer: DerivativeParameterContainer,
) : ExpressionSlicerFactoryBase(
    typesMapping, typeMirrorRegistry, externalConnectionsManager, dbTypeRegistry, viewProvider, converterProvider,
    domainTypeCalculator, dbTypeCalculator, fieldLinker, externalSubExpressionsContainer, parameterContainer,
    derivativeParameterContainer, DayOfWeek.MONDAY,
) {
    /**
     * Only sliceCompoundMinMax is overridden, so every other aggregate keeps the base slicer's
     * behaviour, while MIN or MAX over a compound value throws.
     */
    override fun getUnaryAggregateExpression(slicingFacade: IExpressionSlicingFacade) =
        object : UnaryAggregateExpressionSlicer(domainTypeCalculator, slicingFacade) {
            override fun sliceCompoundMinMax(node: UnaryAggregateExpression, targetEssence: IDbFieldEssence): IExpression =
                throw UnsupportedOperationException("MIN and MAX of compound values")
        }

    /**
     * Builds the static type id expression for the node and target essence, then passes it to
     * nullableExpression with the node's nullable marker in the database type system context.
     */
    override fun getTypeIdExpressionGenerator(slicingFacade: IExpressionSlicingFacade) = object : ITypeIdExpressionGenerator {
        override fun generate(node: IExpression, targetEssence: IDbFieldEssence): IExpression = nullableExpression(
            dbTypeCalculator, slicingFacade.dbTypeSystemContext,
            slicingFacade.generateStaticTypeIdExpression(node, targetEssence), slicingFacade.getNullableMarker(node),
        )
    }
}

/**
 * The caller's part: a facility over [viewProvider] that slices by [typesMapping], as a database caller builds it; the
 * tests pass in the settings they change. [fieldsAllowUnknownType] is the field expression provider's allowUnknownType.
 */
@Suppress("LongParameterList")
fun exampleFacility(
    typesMapping: ITypesMapping?,
    viewProvider: IViewProvider,
    namespaceContext: INamespaceContext = UserNamespaceContext,
    typeMirrorRegistry: ITypeMirrorRegistry<IG5Type> = ExampleTypeMirrorRegistry,
    externalConnectionsManager: IExternalConnectionsManagerBase = FakeExternalConnectionsManagerBase,
    virtualViews: IVirtualViewProcessingProvider = CompoundVirtualViewProcessingProvider(emptyList()),
    accessControl: IAccessControl? = null,
    functionRegistry: IFunctionRegistry = createG5FunctionRegistry(),
): TreeSqlDomainFacility {
    // One collator is shared by the facility and its field expression provider.
    val collator = createDefaultCollator()
    // The field expression provider gets its own MiniParserFactory parser, built with the same
    // registry, namespace context and English alias. It is always given AllAccess, whatever
    // accessControl the facility receives.
    return TreeSqlDomainFacility(
        collator, LangAlias.English, namespaceContext, null, false, g5RtTextGeneratorFactory, typesMapping,
        NameBasedDbTypeRegistry(typeMirrorRegistry), typeMirrorRegistry, externalConnectionsManager,
        ExampleBaseValueConverter, false, viewProvider, virtualViews, accessControl,
        FieldExpressionProvider(
            collator, LangAlias.English, true, typesMapping, typeMirrorRegistry, virtualViews, ExampleBaseValueConverter,
            AllAccess, functionRegistry,
            MiniParserFactory.create(typeMirrorRegistry, namespaceContext, null, LangAlias.English, false, false),
            g5RtTextGeneratorFactory, DayOfWeek.MONDAY, false, true,
        ),
        true, true, functionRegistry, null, IdentityHashMap(), null, false, false, true, DayOfWeek.MONDAY, false,
    )
}
