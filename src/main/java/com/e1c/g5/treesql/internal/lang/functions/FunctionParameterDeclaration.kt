/*
 * Describes one function parameter: its English and Russian names, an optional set of allowed
 * primitive type natures, and whether it must be constant or may repeat.
 */
package com.e1c.g5.treesql.internal.lang.functions

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeNature
import com.e1c.g5rt.utils.common.LangAlias
import com.e1c.g5rt.utils.common.Term
import java.util.EnumSet

class FunctionParameterDeclaration(
    val name: ShortName,
    val nameRu: ShortName,
    typeNatures: Collection<PrimitiveTypeNature>?,
    val isOnlyConstant: Boolean = false,
    val isVarArg: Boolean = false
) {
    /**
     * Splits a Term into its English and Russian forms as unqualified names.
     */
    constructor(
        name: Term,
        typeNatures: Collection<PrimitiveTypeNature>? = null,
        constant: Boolean = false,
        variableCount: Boolean = false
    ) : this(
        ShortName.unqualified(name.en()),
        ShortName.unqualified(name.ru()),
        typeNatures,
        constant,
        variableCount
    )

    fun getName(alias: LangAlias): ShortName {
        return when (alias) {
            LangAlias.English -> name
            LangAlias.Russian -> nameRu
        }
    }

    /**
     * Stays null when no natures are passed; otherwise an EnumSet copy of them.
     */
    val typeNatures: Set<PrimitiveTypeNature>? = typeNatures?.let { EnumSet.copyOf(it) }
}
