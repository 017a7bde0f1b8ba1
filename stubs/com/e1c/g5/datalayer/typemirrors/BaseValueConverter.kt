// Stand-in for the platform's data layer: only the members this library calls.
package com.e1c.g5.datalayer.typemirrors

import com.e1c.g5.datalayer.typemirrors.spi.ITypeMirrorRegistry

/**
 * The outcome of converting a host value into a base value.
 */
sealed class ConvertToBaseResult {
    class Success(val value: Any?) : ConvertToBaseResult()

    /** The host type of the value could not be determined. */
    object UnknownType : ConvertToBaseResult()

    /** The value's host type has no mirror in the type system. */
    class NoTypeMirror<THostType>(val hostType: THostType) : ConvertToBaseResult()
}

/**
 * Converts values of the host platform into base values, the representation queries compute with:
 * null, BigDecimal, String, Boolean, ByteString, the threetenbp date and time classes, UUID,
 * TypeMirror (for type values), basevalues.StructuralValue and basevalues.BaseUndefinedValue. A
 * host value converts when its host type has a mirror in [typeMirrorRegistry].
 */
abstract class BaseValueConverter<THostType>(val typeMirrorRegistry: ITypeMirrorRegistry<THostType>) {
    /**
     * The host type of [hostValue], or null when it is not a value of the host platform.
     */
    protected abstract fun getHostType(hostValue: Any): THostType?

    /**
     * Converts [hostValue], whose type has the mirror [typeMirror].
     */
    protected abstract fun convertToBase(hostValue: Any, typeMirror: TypeMirror): Any?

    fun tryToBase(hostValue: Any): ConvertToBaseResult {
        val hostType = getHostType(hostValue) ?: return ConvertToBaseResult.UnknownType
        val typeMirror = typeMirrorRegistry.findTypeMirror(hostType) ?: return ConvertToBaseResult.NoTypeMirror(hostType)
        return ConvertToBaseResult.Success(convertToBase(hostValue, typeMirror))
    }

    /**
     * Null stays null; a value that cannot be converted fails with IllegalArgumentException.
     */
    fun toBase(hostValue: Any?): Any? = when (val result = hostValue?.let(::tryToBase)) {
        null -> null
        is ConvertToBaseResult.Success -> result.value
        ConvertToBaseResult.UnknownType -> throw IllegalArgumentException("Couldn't determine type for $hostValue (${hostValue.javaClass})")
        is ConvertToBaseResult.NoTypeMirror<*> -> throw IllegalArgumentException("Type ${result.hostType} of $hostValue can't be used in queries")
    }
}
