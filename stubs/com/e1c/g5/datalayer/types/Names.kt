// Stand-in for the platform's data layer: only the members this library calls.
package com.e1c.g5.datalayer.types

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.QName
import com.e1c.g5rt.types.IG5Type
import com.e1c.g5rt.types.utils.QNames
import com.e1c.g5rt.utils.common.LangAlias

/** The qualified name in the given language. */
fun QNames.asLong(langAlias: LangAlias): LongName = LongName(QName(namespace, name(langAlias)))

fun IG5Type.getName(langAlias: LangAlias): LongName = spec.qNames.asLong(langAlias)
