// Stand-in for the platform's data layer: only the members this library calls.
package com.e1c.g5.datalayer.typemirrors.g5

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.typemirrors.DecimalTypeDescriptor
import com.e1c.g5.datalayer.typemirrors.Length
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMap
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeNature
import com.e1c.g5.datalayer.typemirrors.StringTypeDescriptor
import com.e1c.g5.datalayer.typemirrors.StructuralTypeField
import com.e1c.g5.datalayer.typemirrors.StructuralTypeMirror
import com.e1c.g5.datalayer.typemirrors.TypeMirror
import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.datalayer.typemirrors.spi.ITypeMirrorRegistry
import com.e1c.g5.datalayer.types.getName
import com.e1c.g5rt.types.IG5Type
import com.e1c.g5rt.types.base.BooleanG5Type
import com.e1c.g5rt.types.base.BytesG5Type
import com.e1c.g5rt.types.base.DateG5Type
import com.e1c.g5rt.types.base.DateTimeG5Type
import com.e1c.g5rt.types.base.DurationG5Type
import com.e1c.g5rt.types.base.InstantG5Type
import com.e1c.g5rt.types.base.NullG5Type
import com.e1c.g5rt.types.base.NumberG5Type
import com.e1c.g5rt.types.base.StringG5Type
import com.e1c.g5rt.types.base.TimeG5Type
import com.e1c.g5rt.types.base.TimeZoneG5Type
import com.e1c.g5rt.types.base.TypeG5Type
import com.e1c.g5rt.types.base.UndefinedG5Type
import com.e1c.g5rt.types.base.UuidG5Type
import com.e1c.g5rt.types.enums.DayOfWeekG5Type
import com.e1c.g5rt.utils.common.LangAlias

/**
 * The primitive types of the host language, one per standard type such as StringG5Type.
 */
val G5_TYPE_MAP: PrimitiveTypeMap = PrimitiveTypeMap(
    "g5",
    PrimitiveTypeNature.entries - listOf(PrimitiveTypeNature.Integer, PrimitiveTypeNature.Long, PrimitiveTypeNature.V8ReferenceId),
)

/**
 * The host time zone type: a structure whose single field holds the zone id, such as "Europe/Paris".
 */
val TIME_ZONE_G5_TYPE_MIRROR: StructuralTypeMirror = StructuralTypeMirror.Named(
    G5_TYPE_MAP.typeSystemId,
    TimeZoneG5Type.getName(LangAlias.English),
    TimeZoneG5Type.getName(LangAlias.Russian),
    listOf(
        StructuralTypeField(
            ShortName.unqualified("Id"),
            TypeMirrorDomain.create(G5_TYPE_MAP, G5_TYPE_MAP.string, StringTypeDescriptor.create(Length.Unlimited)),
            nameRu = ShortName.unqualified("Идентификатор"),
        ),
    ),
)

/**
 * The mirror of a host enumeration: a structure whose single field holds the 1-based position of
 * the item, so enumeration values compare in declaration order.
 */
fun PrimitiveTypeMap.createEnumTypeMirror(typeSystemId: String, enum: IG5Type): StructuralTypeMirror = StructuralTypeMirror.Named(
    typeSystemId,
    enum.getName(LangAlias.English),
    enum.getName(LangAlias.Russian),
    listOf(
        StructuralTypeField(
            ShortName.unqualified("Value"),
            TypeMirrorDomain.create(this, decimal, DecimalTypeDescriptor.INT_LIKE),
            nameRu = ShortName.unqualified("Значение"),
        ),
    ),
)

/**
 * The mirrors of the standard host types in the [G5_TYPE_MAP] type system. Other host types, such
 * as the reference types of views, are mirrored as given in [otherTypes].
 */
open class G5TypeMirrorRegistry(otherTypes: Map<IG5Type, TypeMirror> = emptyMap()) : ITypeMirrorRegistry<IG5Type> {
    override val typeMap: PrimitiveTypeMap
        get() = G5_TYPE_MAP

    private val mirrors: Map<IG5Type, TypeMirror> = mapOf(
        NullG5Type to PrimitiveTypeNature.Null,
        UndefinedG5Type to PrimitiveTypeNature.Undefined,
        BooleanG5Type to PrimitiveTypeNature.Boolean,
        NumberG5Type to PrimitiveTypeNature.Decimal,
        StringG5Type to PrimitiveTypeNature.String,
        BytesG5Type to PrimitiveTypeNature.Binary,
        DateG5Type to PrimitiveTypeNature.LocalDate,
        TimeG5Type to PrimitiveTypeNature.LocalTime,
        DateTimeG5Type to PrimitiveTypeNature.LocalDateTime,
        InstantG5Type to PrimitiveTypeNature.Instant,
        DurationG5Type to PrimitiveTypeNature.Duration,
        UuidG5Type to PrimitiveTypeNature.Uuid,
        TypeG5Type to PrimitiveTypeNature.Type,
    ).mapValues { G5_TYPE_MAP[it.value] } +
        mapOf(TimeZoneG5Type to TIME_ZONE_G5_TYPE_MIRROR, DayOfWeekG5Type to G5_TYPE_MAP.createEnumTypeMirror(G5_TYPE_MAP.typeSystemId, DayOfWeekG5Type)) +
        otherTypes

    private val hostTypes: Map<TypeMirror, IG5Type> = mirrors.entries.associate { it.value to it.key }

    override fun findTypeMirror(hostType: IG5Type): TypeMirror? = mirrors[hostType]

    override fun getHostType(typeMirror: TypeMirror): IG5Type =
        hostTypes[typeMirror] ?: throw IllegalArgumentException("$typeMirror is not a mirror of a host type")
}
