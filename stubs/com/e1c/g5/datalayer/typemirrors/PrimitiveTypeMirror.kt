// Stand-in for the platform's data layer: only the members this library calls.
package com.e1c.g5.datalayer.typemirrors

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5rt.utils.common.LangAlias
import com.e1c.g5rt.utils.common.Term
import kotlin.reflect.KClass

/**
 * The kinds of primitive types. A type system supports a subset of them (see [PrimitiveTypeMap]);
 * only decimal, string and binary values carry a [TypeDescriptor].
 */
enum class PrimitiveTypeNature(private val term: Term, val typeDescriptorClass: KClass<out TypeDescriptor>? = null) {
    Null(Term.term("Null", "Null")),
    Undefined(Term.term("Undefined", "Неопределено")),
    Boolean(Term.term("Boolean", "Булево")),
    Decimal(Term.term("Number", "Число"), DecimalTypeDescriptor::class),
    Integer(Term.term("Integer", "Целое")),
    Long(Term.term("Long", "ДлинноеЦелое")),
    String(Term.term("String", "Строка"), StringTypeDescriptor::class),
    Binary(Term.term("Bytes", "Байты"), BinaryTypeDescriptor::class),
    LocalDate(Term.term("Date", "Дата")),
    LocalTime(Term.term("Time", "Время")),
    LocalDateTime(Term.term("DateTime", "ДатаВремя")),
    Instant(Term.term("Instant", "Момент")),
    Duration(Term.term("Duration", "Длительность")),
    Uuid(Term.term("Uuid", "УникальныйИдентификатор")),
    Type(Term.term("Type", "Тип")),
    V8ReferenceId(Term.term("V8ReferenceId", "V8ReferenceId"));

    fun getName(langAlias: LangAlias): kotlin.String = term.inLang(langAlias)
}

/**
 * The mirror of a primitive type. Two mirrors are equal when they have the same nature and type
 * system; [PrimitiveTypeMap] holds the mirrors of one type system.
 */
sealed class PrimitiveTypeMirror(val nature: PrimitiveTypeNature) : TypeMirror() {
    val typeDescriptorClass: KClass<out TypeDescriptor>?
        get() = nature.typeDescriptorClass

    override fun getName(langAlias: LangAlias): LongName = LongName.unqualified(nature.getName(langAlias))

    data class Null(override val typeSystemId: kotlin.String) : PrimitiveTypeMirror(PrimitiveTypeNature.Null)
    data class Undefined(override val typeSystemId: kotlin.String) : PrimitiveTypeMirror(PrimitiveTypeNature.Undefined)
    data class Boolean(override val typeSystemId: kotlin.String) : PrimitiveTypeMirror(PrimitiveTypeNature.Boolean)
    data class Decimal(override val typeSystemId: kotlin.String) : PrimitiveTypeMirror(PrimitiveTypeNature.Decimal)
    data class Integer(override val typeSystemId: kotlin.String) : PrimitiveTypeMirror(PrimitiveTypeNature.Integer)
    data class Long(override val typeSystemId: kotlin.String) : PrimitiveTypeMirror(PrimitiveTypeNature.Long)
    data class String(override val typeSystemId: kotlin.String) : PrimitiveTypeMirror(PrimitiveTypeNature.String)
    data class Binary(override val typeSystemId: kotlin.String) : PrimitiveTypeMirror(PrimitiveTypeNature.Binary)
    data class LocalDate(override val typeSystemId: kotlin.String) : PrimitiveTypeMirror(PrimitiveTypeNature.LocalDate)
    data class LocalTime(override val typeSystemId: kotlin.String) : PrimitiveTypeMirror(PrimitiveTypeNature.LocalTime)
    data class LocalDateTime(override val typeSystemId: kotlin.String) : PrimitiveTypeMirror(PrimitiveTypeNature.LocalDateTime)
    data class Instant(override val typeSystemId: kotlin.String) : PrimitiveTypeMirror(PrimitiveTypeNature.Instant)
    data class Duration(override val typeSystemId: kotlin.String) : PrimitiveTypeMirror(PrimitiveTypeNature.Duration)
    data class Uuid(override val typeSystemId: kotlin.String) : PrimitiveTypeMirror(PrimitiveTypeNature.Uuid)
    data class Type(override val typeSystemId: kotlin.String) : PrimitiveTypeMirror(PrimitiveTypeNature.Type)
    data class V8ReferenceId(override val typeSystemId: kotlin.String) : PrimitiveTypeMirror(PrimitiveTypeNature.V8ReferenceId)

    companion object {
        fun create(typeSystemId: kotlin.String, nature: PrimitiveTypeNature): PrimitiveTypeMirror = when (nature) {
            PrimitiveTypeNature.Null -> Null(typeSystemId)
            PrimitiveTypeNature.Undefined -> Undefined(typeSystemId)
            PrimitiveTypeNature.Boolean -> Boolean(typeSystemId)
            PrimitiveTypeNature.Decimal -> Decimal(typeSystemId)
            PrimitiveTypeNature.Integer -> Integer(typeSystemId)
            PrimitiveTypeNature.Long -> Long(typeSystemId)
            PrimitiveTypeNature.String -> String(typeSystemId)
            PrimitiveTypeNature.Binary -> Binary(typeSystemId)
            PrimitiveTypeNature.LocalDate -> LocalDate(typeSystemId)
            PrimitiveTypeNature.LocalTime -> LocalTime(typeSystemId)
            PrimitiveTypeNature.LocalDateTime -> LocalDateTime(typeSystemId)
            PrimitiveTypeNature.Instant -> Instant(typeSystemId)
            PrimitiveTypeNature.Duration -> Duration(typeSystemId)
            PrimitiveTypeNature.Uuid -> Uuid(typeSystemId)
            PrimitiveTypeNature.Type -> Type(typeSystemId)
            PrimitiveTypeNature.V8ReferenceId -> V8ReferenceId(typeSystemId)
        }
    }
}
