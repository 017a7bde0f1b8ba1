package com.e1c.g5.treesql.internal.lang.transformation.compound.expressions

import com.e1c.g5.datalayer.mapping.FieldMapping
import com.e1c.g5.datalayer.mapping.IDbTypeRegistry
import com.e1c.g5.datalayer.mapping.typemapping.ITypesMapping
import com.e1c.g5.datalayer.mapping.typemapping.IValueDbConverterProvider
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.typemirrors.spi.ITypeMirrorRegistry
import com.e1c.g5.treesql.customsource.IExternalConnectionsManagerBase
import com.e1c.g5.treesql.internal.lang.transformation.compound.StatementSlicer
import com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation.ITypeCalculator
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
