/*
 * Bundles what function type checks need: the language for names in messages, a type calculator, a
 * type system context and a value validator container. typeMap and typeMirrorRegistry default to
 * the context's own, so implementers supply only the context unless they override them.
 */
package com.e1c.g5.treesql.internal.lang.functions

import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMap
import com.e1c.g5.datalayer.typemirrors.spi.ITypeMirrorRegistry
import com.e1c.g5.treesql.IValueValidatorBindingContainer
import com.e1c.g5.treesql.internal.lang.transformation.compound.ITypeSystemContext
import com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation.ITypeCalculator
import com.e1c.g5rt.types.IG5Type
import com.e1c.g5rt.utils.common.LangAlias

interface IFunctionTypeComputationDependencies {
    val langAlias: LangAlias;
    val typeCalculator: ITypeCalculator
    val typeSystemContext: ITypeSystemContext;
    val typeMap: PrimitiveTypeMap get() = typeSystemContext.typeMap
    val typeMirrorRegistry: ITypeMirrorRegistry<IG5Type> get() = typeSystemContext.typeMirrorRegistry
    val valueValidatorBindingContainer: IValueValidatorBindingContainer
}
