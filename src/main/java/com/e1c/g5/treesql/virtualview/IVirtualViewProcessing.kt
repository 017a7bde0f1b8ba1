package com.e1c.g5.treesql.virtualview

import com.e1c.g5.datalayer.typemirrors.spi.ITypeMirrorRegistry
import com.e1c.g5.treesql.DerivativeParameterContainer
import com.e1c.g5.treesql.IConstComputer
import com.e1c.g5.treesql.internal.lang.transformation.compound.ITypeSystemContext
import com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation.ITypeCalculator
import com.e1c.g5rt.types.IG5Type
import com.e1c.g5rt.utils.common.LangAlias

/**
 * Replaces the use of a virtual view in a query by plain query parts; the kinds are the
 * sub-interfaces.
 */
interface IVirtualViewProcessing {
    /**
     * What a processing may use to type and compute the virtual view's parameter values, and to
     * register parameters derived from them.
     */
    interface IProcessingContext {
        /**
         * A processing uses these to type and compute the values passed to a virtual view, and
         * registers any parameters it derives from them in derivativeParameterContainer.
         */
        val langAlias: LangAlias
        val typeSystemContext: ITypeSystemContext
        val typeCalculator: ITypeCalculator
        val constComputer: IConstComputer
        val derivativeParameterContainer: DerivativeParameterContainer
        val typeMirrorRegistry: ITypeMirrorRegistry<IG5Type>
    }
}
