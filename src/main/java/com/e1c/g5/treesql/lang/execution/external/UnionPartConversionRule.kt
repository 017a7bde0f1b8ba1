/*
 * Registers UnionPart with a lambda that yields its from-list as a sequence, and applies only to
 * parts whose external name is null.
 */
package com.e1c.g5.treesql.lang.execution.external

import com.e1c.g5.treesql.ast.statements.UnionPart

internal object UnionPartConversionRule: ConversionRule<UnionPart>(UnionPart::class.java, {it.fromList.asSequence()}) {
  override fun isApplicable(arg: Any): Boolean {
    return (arg as UnionPart).externalName == null
  }
}
