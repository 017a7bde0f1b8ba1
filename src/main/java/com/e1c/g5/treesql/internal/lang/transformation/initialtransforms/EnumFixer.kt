package com.e1c.g5.treesql.internal.lang.transformation.initialtransforms

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.QName
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.misc.TextPosition
import com.e1c.g5.datalayer.misc.TreeSqlValidationException
import com.e1c.g5.datalayer.misc.createNamespaceAwareRegistry
import com.e1c.g5.datalayer.typemirrors.StructuralTypeMirror
import com.e1c.g5.datalayer.types.asLong
import com.e1c.g5.datalayer.typemirrors.basevalues.StructuralValue
import com.e1c.g5.datalayer.typemirrors.spi.ITypeMirrorRegistry
import com.e1c.g5.treesql.internal.lang.messages
import com.e1c.g5.treesql.lang.execution.G5_TYPES
import com.e1c.g5rt.types.IG5Type
import com.e1c.g5rt.types.enums.DayOfWeekG5Enum
import com.e1c.g5rt.types.enums.DayOfWeekG5Type
import com.e1c.g5rt.types.utils.INamespaceContext
import com.e1c.g5rt.types.utils.QNames
import com.e1c.g5rt.utils.common.LangAlias
import com.e1c.g5rt.utils.common.Term
import java.math.BigDecimal

/**
 * Reads a name of the form `[namespace::]EnumType.Item` as an item of a host enumeration.
 *
 * The value of an item is the structure of its enumeration type holding the 1-based position of
 * the item, as the mirrors of enumerations are built. When the name is not an item, nothing is
 * reported unless a message strategy getter is given; its strategy then tells why the name is not
 * an item.
 */
object EnumFixer {
    /**
     * The messages on a name that is not an enumeration item. Each returns the message to report,
     * or null to report nothing.
     */
    interface IEnumErrorMessageStrategy {
        /**
         * Returning null from any of these leaves the name silently not an item.
         */
        fun typeNotFound(typeName: LongName): String?
        fun notEnumType(typeName: LongName): String?
        fun namespaceNotImported(typeName: LongName, namespace: String): String?
        fun ambiguousType(typeName: LongName, namespaces: String): String?
    }

    /**
     * A name written with a namespace can only be a type name, so the messages speak of the type.
     */
    private object TypeNameMessageStrategy : IEnumErrorMessageStrategy {
        override fun typeNotFound(typeName: LongName): String = messages.type_is_not_found(typeName)
        override fun notEnumType(typeName: LongName): String = messages.not_enum_type_name(typeName)
        /**
         * typeName is not used; only the namespace is named.
         */
        override fun namespaceNotImported(typeName: LongName, namespace: String): String = messages.namespace_is_not_imported(namespace)
        override fun ambiguousType(typeName: LongName, namespaces: String): String =
            messages.ambiguous_unqualified_type_name(typeName, namespaces)
    }

    /**
     * An unqualified name was first taken for the field [field], so the messages tell that the
     * field is missing and why the type it might mean does not fit.
     */
    private class FieldNameMessageStrategy(private val field: ShortName) : IEnumErrorMessageStrategy {
        override fun typeNotFound(typeName: LongName): String = messages.field_is_not_found_type_is_not_found(field, typeName)
        override fun notEnumType(typeName: LongName): String = messages.field_is_not_found_not_enum_type_name(field, typeName)
        override fun namespaceNotImported(typeName: LongName, namespace: String): String =
            messages.field_is_not_found_namespace_is_not_imported(field, typeName, namespace)
        override fun ambiguousType(typeName: LongName, namespaces: String): String =
            messages.ambiguous_unqualified_type_name(typeName, namespaces)
    }

    /**
     * Chooses the strategy by the name: the type messages when its first part has a namespace,
     * the field messages otherwise.
     */
    val DEFAULT_ERROR_MESSAGE_STRATEGY_GETTER: (List<ShortName>) -> IEnumErrorMessageStrategy = { nameParts ->
        val first = nameParts.first()
        if (first.namespace.isNotEmpty()) TypeNameMessageStrategy else FieldNameMessageStrategy(first)
    }

    /**
     * The items of the host enumerations, in declaration order.
     */
    private val ENUM_ITEMS: Map<IG5Type, List<Term>> = mapOf(
        DayOfWeekG5Type to DayOfWeekG5Enum.entries.map { it.term }
    )

    /**
     * Several types may share a name in different namespaces, hence a list per name.
     */
    private val TYPES_BY_NAME: Map<LongName, List<IG5Type>> =
        G5_TYPES.createNamespaceAwareRegistry { type, langAlias -> type.spec.qNames.asLong(langAlias) }

    /**
     * The item named by [nameParts] (exactly a type and an item name), or null when they name no
     * item. With [messageStrategyGetter] a name that is not an item is reported when its strategy
     * has a message for the reason.
     */
    fun getEnumItem(
        typeMirrorRegistry: ITypeMirrorRegistry<IG5Type>,
        namespaceContext: INamespaceContext,
        ownerName: QNames?,
        langAlias: LangAlias,
        nameParts: List<ShortName>,
        position: TextPosition?,
        messageStrategyGetter: ((List<ShortName>) -> IEnumErrorMessageStrategy)? = null
    ): StructuralValue? {
        // Any other number of parts returns null even when a strategy is given.
        if (nameParts.size != 2) return null
        val strategy = messageStrategyGetter?.invoke(nameParts)
        fun fail(message: (IEnumErrorMessageStrategy) -> String?): Nothing? {
            // With no strategy, or with a null message, the caller gets null instead of an error.
            val text = strategy?.let(message) ?: return null
            throw TreeSqlValidationException(position, text)
        }

        val (typePart, itemPart) = nameParts
        val typeName = LongName(QName(typePart.namespace, typePart.namePlain))
        // Only the types this type system has a mirror of can be meant.
        val candidates = TYPES_BY_NAME[typeName].orEmpty().filter { typeMirrorRegistry.findTypeMirror(it) != null }
        if (candidates.isEmpty()) {
            return fail { it.typeNotFound(typeName) }
        }
        val available = candidates.filter {
            namespaceContext.isAvailable(it.spec.qNames.namespace, typeName.name.nsAvailability)
        }
        if (available.isEmpty()) {
            // Only the first candidate's namespace is named, even when several candidates exist.
            return fail { it.namespaceNotImported(typeName, candidates.first().spec.qNames.namespace) }
        }
        // Among types of several namespaces an unqualified name prefers the owner's one.
        val type = available.singleOrNull()
            ?: available.singleOrNull { ownerName != null && it.spec.qNames.namespace.equals(ownerName.namespace, ignoreCase = true) }
            ?: return fail { it.ambiguousType(typeName, available.joinToString { "\"${it.spec.qNames.namespace}\"" }) }

        // A type without an entry in ENUM_ITEMS counts as not an enumeration.
        val items = ENUM_ITEMS[type] ?: return fail { it.notEnumType(typeName) }
        val enumName = type.spec.qNames.asLong(langAlias)
        // An item part with a namespace never matches an item.
        val matching = if (itemPart.namespace.isNotEmpty()) emptyList() else
            items.withIndex().filter { it.value.inLang(langAlias).equals(itemPart.namePlain, ignoreCase = true) }
        if (matching.isEmpty()) {
            // Unlike the errors above, this message does not come from the strategy; it is
            // reported whenever any strategy is given.
            strategy ?: return null
            throw TreeSqlValidationException(position, messages.enum_item_not_found(enumName, itemPart.namePlain))
        }
        // Reported even without a strategy, because the name clearly means this enumeration.
        if (matching.size > 1) {
            throw TreeSqlValidationException(
                position,
                messages.ambiguous_enum_item_name(enumName, itemPart.namePlain, matching.joinToString { it.value.inLang(langAlias) })
            )
        }
        val enumType = typeMirrorRegistry.getTypeMirror(type) as StructuralTypeMirror
        // The index is 0-based and the stored position is 1-based; for example, the third item
        // gives 3.
        return StructuralValue(typeMirrorRegistry.typeMap, enumType, listOf(BigDecimal.valueOf(matching.single().index + 1L)))
    }
}
