package com.e1c.g5.treesql.internal.lang.validation

import com.e1c.g5.datalayer.misc.TreeSqlValidationException
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMap
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeNature
import com.e1c.g5.datalayer.typemirrors.TypeMirror
import com.e1c.g5.treesql.ast.ValuePropertyMetadata
import com.e1c.g5.treesql.ast.statements.IFromListOwner
import com.e1c.g5.treesql.ast.statements.leafFromListSequence
import com.e1c.g5.treesql.astprocessing.ALL_NODE_DESCRIPTIONS
import com.e1c.g5.treesql.domain.QueryTerms
import com.e1c.g5.treesql.internal.lang.messages
import com.e1c.g5rt.utils.common.LangAlias

/**
 * Maps each node description to the value properties checked declaratively, meaning those with
 * type natures or a validator factory; descriptions with no such property are left out.
 */
internal val NODE_PROPERTIES_WITH_DECLARATIVE_VALIDATION =
    ALL_NODE_DESCRIPTIONS.asSequence()
        .map {
            it to it.properties.asSequence().filter { property ->
                property.expressionMetadata.let {
                    it is ValuePropertyMetadata && (it.typeNatures != null || it.validatorFactory != null)
                }
            }
        }
        .filter { it.second.any() }
        .associate { it.first to it.second.toList() }

internal fun checkUniqueTableAliases(node: IFromListOwner) {
    // Groups leaf from-list entries by alias, skipping unaliased ones, and reports the second
    // entry of the first duplicated alias, so the error points at the repeat rather than the first
    // use.
    node.fromList.leafFromListSequence()
        .filter { it.alias != null }
        .groupBy { it.alias!! }
        .entries
        .firstOrNull { it.value.size > 1 }
        ?.let { throw TreeSqlValidationException(it.value[1].position, messages.duplicated_table_alias(it.key)) }
}

/**
 * Natures missing from the type map are dropped, and a null set yields the "any type" term; an
 * empty set or one fully filtered out yields an empty string.
 */
internal fun typeNaturesToMessage(
    typeMap: PrimitiveTypeMap,
    langAlias: LangAlias,
    typeNatures: Set<PrimitiveTypeNature>?,
    separator: String = " | "
): String =
    typeNatures
        ?.filter { typeMap.types.containsKey(it) }
        ?.joinToString(separator) { typeMap[it].getName(langAlias).namePlain }
        ?: QueryTerms.ANY_TYPE.inLang(langAlias)

internal fun typeMirrorsToMessage(
    langAlias: LangAlias,
    types: Collection<TypeMirror>
): String = types.joinToString(" | ") { it.getName(langAlias).fullName }
