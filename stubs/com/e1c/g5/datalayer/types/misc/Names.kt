// Stand-in for the platform's data layer: only the members this library calls.
package com.e1c.g5.datalayer.types.misc

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5rt.types.utils.QNames

/** The namespace of internal elements, which user queries do not see. */
const val SYS_NAMESPACE = "sys"

/** A name of the standard namespace, in English. */
fun ShortName.Companion.stdEnName(name: String): ShortName = ShortName.fromParts(QNames.STD_NAMESPACE, name)

/** A name of the standard namespace, in Russian; the namespace is the same in both languages. */
fun ShortName.Companion.stdRuName(name: String): ShortName = ShortName.fromParts(QNames.STD_NAMESPACE, name)

/** A name of the internal namespace; internal names have an English form only. */
fun ShortName.Companion.sysEnName(name: String): ShortName = ShortName.fromParts(SYS_NAMESPACE, name)
