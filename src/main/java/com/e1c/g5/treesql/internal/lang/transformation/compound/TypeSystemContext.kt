package com.e1c.g5.treesql.internal.lang.transformation.compound

import com.e1c.g5.datalayer.mapping.typemapping.ITypesMapping
import com.e1c.g5.datalayer.misc.SimpleStack
import com.e1c.g5.datalayer.typemirrors.spi.ITypeMirrorRegistry
import com.e1c.g5.treesql.customsource.IExternalConnectionsManagerBase
import com.e1c.g5rt.types.IG5Type

/**
 * Runtime implementation of [ITypeSystemContextForExternal] that switches between the main
 * database backend and external-connection backends depending on [externalConnectionId].
 *
 * Backend instances (typesMapping, typeMirrorRegistry) are NOT stored here - they are
 * obtained from [typeSystemContextDependencies] on every access.
 *
 * Use the [create] factory method to obtain an [ITypeSystemContext] instance.
 */
internal class TypeSystemContext private constructor(
    private val typeSystemContextDependencies: TypeSystemContextDependencies,
    initialExternalConnectionId: Int?,
) : ITypeSystemContextForExternal {
    // Stack-based tracker of external-connection ids across nested push/pop boundaries.
    private val externalConnectionIdStack = SimpleStack<Int?>(initialExternalConnectionId)

    /**
     * The innermost entered id, or the initial one when nothing is entered; null selects the main
     * backend.
     */
    override val externalConnectionId: Int?
        get() = externalConnectionIdStack.current

    override val externalConnectionStackLevel: Int
        get() = externalConnectionIdStack.currentLevel

    /**
     * A null id may be entered too, which switches nested code back to the main backend until the
     * matching pop.
     */
    override fun addExternalConnectionId(externalConnectionId: Int?) {
        externalConnectionIdStack.enter(externalConnectionId)
    }

    /**
     * Must pair with one earlier add; an unbalanced pop leaves later reads pointing at the wrong
     * backend.
     */
    override fun popLastExternalConnectionId() {
        externalConnectionIdStack.leave()
    }

    /**
     * A null id falls back to the main mapping, so this fails the same way mainTypesMapping does
     * when no main mapping was given.
     */
    override val typesMapping: ITypesMapping
        get() =
            externalConnectionId?.let {
                // Looked up again on every read, so a change in the manager or the stack takes
                // effect on the next access.
                typeSystemContextDependencies.externalConnectionsManager.getTypesMapping(it)
            } ?: mainTypesMapping

    override val typeMirrorRegistry: ITypeMirrorRegistry<IG5Type>
        get() =
            externalConnectionId?.let {
                typeSystemContextDependencies.externalConnectionsManager.getTypeMirrorRegistry(it)
            } ?: mainTypeMirrorRegistry

    /**
     * The main mapping may be absent at construction; the failure is deferred to first use on the
     * main backend.
     */
    override val mainTypesMapping: ITypesMapping
        get() = typeSystemContextDependencies.typesMapping ?: error("mainTypesMapping not provided")

    override val mainTypeMirrorRegistry: ITypeMirrorRegistry<IG5Type>
        get() = typeSystemContextDependencies.typeMirrorRegistry

    override val externalAware: Boolean
        get() = true

    companion object {
        /**
         * Factory method to create an [ITypeSystemContext] instance.
         */
        @JvmOverloads
        fun create(
            typesMapping: ITypesMapping?,
            typeMirrorRegistry: ITypeMirrorRegistry<IG5Type>,
            externalConnectionsManager: IExternalConnectionsManagerBase,
            externalConnectionId: Int? = null,
        ): ITypeSystemContext {
            return TypeSystemContext(TypeSystemContextDependencies(typesMapping, typeMirrorRegistry, externalConnectionsManager), externalConnectionId)
        }
    }
}

/** Sets external connection context for the duration of [block], restoring the previous one afterwards. */
internal inline fun <T> ITypeSystemContext.withExternalConnectionId(
    externalConnectionId: Int?,
    block: () -> T,
): T {
    addExternalConnectionId(externalConnectionId)
    try {
        return block()
    } finally {
        popLastExternalConnectionId()
    }
}
