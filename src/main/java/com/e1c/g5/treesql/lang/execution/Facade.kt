/*
 * Collects the G5 types and functions that TreeSQL can use. G5_TYPES adds the G5 base types to
 * BUILTIN_TYPES. typesFromViews merges a base type list with the declared types of view fields
 * into one set, which is used for matching field types. The private main function registry is
 * built once, when the file is initialized, from BUILTIN_FUNCTIONS, a fixed list of G5 functions
 * and the definition lists of the date-time and duration expression classes.
 * createG5FunctionRegistry either returns that shared registry or wraps it together with a
 * registry of functions the caller supplies.
 */
@file:JvmName("Facade")

package com.e1c.g5.treesql.lang.execution

import com.e1c.g5.datalayer.views.IMultipleField
import com.e1c.g5.datalayer.views.IView
import com.e1c.g5.treesql.internal.lang.functions.BUILTIN_FUNCTIONS
import com.e1c.g5.treesql.internal.lang.functions.CompoundFunctionRegistry
import com.e1c.g5.treesql.internal.lang.functions.IFunctionRegistry
import com.e1c.g5.treesql.internal.lang.functions.SimpleFunctionRegistry
import com.e1c.g5.treesql.internal.lang.functions.TreeSqlFunction
import com.e1c.g5.treesql.internal.lang.types.BUILTIN_TYPES
import com.e1c.g5.treesql.lang.functions.AssertFunction
import com.e1c.g5.treesql.lang.functions.ByteSizeFunction
import com.e1c.g5.treesql.lang.functions.ContainsFunction
import com.e1c.g5.treesql.lang.functions.EndsWithFunction
import com.e1c.g5.treesql.lang.functions.GetTypeFunction
import com.e1c.g5.treesql.lang.functions.GuardedValueFunction
import com.e1c.g5.treesql.lang.functions.IntPartFunction
import com.e1c.g5.treesql.lang.functions.ReplaceNullFunction
import com.e1c.g5.treesql.lang.functions.RoundFunction
import com.e1c.g5.treesql.lang.functions.StartsWithFunction
import com.e1c.g5.treesql.lang.functions.StringLengthFunction
import com.e1c.g5.treesql.lang.functions.SubstringFunction
import com.e1c.g5.treesql.lang.functions.TruncFunction
import com.e1c.g5.treesql.lang.functions.datetime.DateTimeAddFunctionExpression
import com.e1c.g5.treesql.lang.functions.datetime.DateTimeConstructionFunction
import com.e1c.g5.treesql.lang.functions.datetime.DateTimeFunction
import com.e1c.g5.treesql.lang.functions.datetime.DateTimePartChangeFunctionExpression
import com.e1c.g5.treesql.lang.functions.datetime.DateTimePeriodEndFunctionExpression
import com.e1c.g5.treesql.lang.functions.datetime.DateTimePeriodStartFunctionExpression
import com.e1c.g5.treesql.lang.functions.datetime.DateTimeToDateFunction
import com.e1c.g5.treesql.lang.functions.datetime.DateTimeToInstantFunction
import com.e1c.g5.treesql.lang.functions.datetime.DateTimeToTimeFunction
import com.e1c.g5.treesql.lang.functions.datetime.DayOfWeekFunction
import com.e1c.g5.treesql.lang.functions.datetime.DayOfYearFunction
import com.e1c.g5.treesql.lang.functions.datetime.DurationAddFunctionExpression
import com.e1c.g5.treesql.lang.functions.datetime.DurationConvertFunctionExpression
import com.e1c.g5.treesql.lang.functions.datetime.DurationIsNegativeFunction
import com.e1c.g5.treesql.lang.functions.datetime.DurationIsPositiveFunction
import com.e1c.g5.treesql.lang.functions.datetime.DurationIsZeroFunction
import com.e1c.g5.treesql.lang.functions.datetime.InstantToDateTimeFunction
import com.e1c.g5.treesql.lang.functions.datetime.WithDayOfWeekFunction
import com.e1c.g5rt.types.G5SimpleType
import com.e1c.g5rt.types.IG5Type
import com.e1c.g5rt.types.base.BytesG5Type
import com.e1c.g5rt.types.base.DateG5Type
import com.e1c.g5rt.types.base.DateTimeG5Type
import com.e1c.g5rt.types.base.DurationG5Type
import com.e1c.g5rt.types.base.InstantG5Type
import com.e1c.g5rt.types.base.TimeG5Type
import com.e1c.g5rt.types.base.TimeZoneG5Type
import com.e1c.g5rt.types.base.UuidG5Type
import com.e1c.g5rt.types.enums.DayOfWeekG5Type

/**
 * Типы и функции G5, доступные в TreeSQL
 */
val G5_TYPES: List<G5SimpleType> = BUILTIN_TYPES + listOf(
    BytesG5Type,
    InstantG5Type,
    UuidG5Type,
    DurationG5Type,
    DateG5Type,
    TimeG5Type,
    DateTimeG5Type,
    DayOfWeekG5Type,
    TimeZoneG5Type
)

/**
 * Возвращает набор всех типов, которые могут участвовать в сопоставлении типов поля.
 * В этот набор входят как все типы G5(см. [G5_TYPES]), так и типы полей представлений.
 */
fun typesFromViewsG5(views: Collection<IView>): Set<IG5Type> = typesFromViews(G5_TYPES, views)

/**
 * The sequences stay lazy until toSet. Fields that are IMultipleField are skipped, so their types
 * never enter the result. Every other field adds all types in its typeDomain.types. toSet keeps
 * the first occurrence and drops repeats, so base types come first and a type found both in
 * baseTypes and in a field domain appears once. For example, with two views whose single fields
 * both have a Date domain, Date still appears only once. With no views, the result is just
 * baseTypes as a set.
 */
fun typesFromViews(baseTypes: Collection<IG5Type>, views: Collection<IView>): Set<IG5Type> =
    baseTypes.asSequence().plus(
        views.asSequence()
            .flatMap { it.fields.asSequence().filterNot { field -> field is IMultipleField } }
            .flatMap { it.typeDomain.types }
    ).toSet()

/**
 * This registry is created once and then shared by every caller that passes no external functions.
 * The expression-class definitions are appended after the fixed list. Some classes expose them
 * through getDefinitions() and others through a definitions property, so each source has to be
 * read the way it is written here.
 */
private val G5_MAIN_FUNCTION_REGISTRY = SimpleFunctionRegistry(
    BUILTIN_FUNCTIONS + listOf(
        InstantToDateTimeFunction,
        DateTimeConstructionFunction,
        DateTimeToDateFunction,
        DateTimeToTimeFunction,
        DateTimeToInstantFunction,
        GetTypeFunction,
        SubstringFunction,
        ReplaceNullFunction,
        ContainsFunction,
        StartsWithFunction,
        EndsWithFunction,
        IntPartFunction,
        RoundFunction,
        DurationIsZeroFunction,
        DurationIsNegativeFunction,
        DurationIsPositiveFunction,
        DayOfWeekFunction,
        DayOfYearFunction,
        WithDayOfWeekFunction,
        DateTimeFunction,
        AssertFunction,
        StringLengthFunction,
        ByteSizeFunction,
        GuardedValueFunction,
        TruncFunction,
    )
            + DateTimePeriodStartFunctionExpression.getDefinitions()
            + DateTimePeriodEndFunctionExpression.getDefinitions()
            + DateTimeAddFunctionExpression.definitions
            + DateTimePartChangeFunctionExpression.getDefinitions()
            + DurationConvertFunctionExpression.definitions
            + DurationAddFunctionExpression.definitions
)

fun createG5FunctionRegistry(externalFunctions: List<TreeSqlFunction> = emptyList()): IFunctionRegistry {
    // An empty list makes no new registry and returns the shared instance, so repeated calls with
    // no extras all get the same object.
    if (externalFunctions.isEmpty()) {
        return G5_MAIN_FUNCTION_REGISTRY
    } else {
        // The shared main registry is listed first and the caller's functions second, each wrapped
        // in its own SimpleFunctionRegistry. Any lookup or conflict rules come from
        // CompoundFunctionRegistry.create, working from this order.
        return CompoundFunctionRegistry.create(
            listOf(
                G5_MAIN_FUNCTION_REGISTRY,
                SimpleFunctionRegistry(externalFunctions)
            )
        )
    }
}
