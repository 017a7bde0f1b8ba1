// Stand-in for the platform's data layer: only the members this library calls.
package com.e1c.g5.datalayer.misc

/** A mutable map with `Int` keys. */
class IntMap<V> private constructor() {
    private val map = HashMap<Int, V>()

    fun getOrPut(key: Int, defaultValue: () -> V): V = map.getOrPut(key, defaultValue)

    companion object {
        fun <V> empty(): IntMap<V> = IntMap()
    }
}

/**
 * Values computed for keys, kept aside from the keys themselves. [getOrPut] may be re-entered
 * from its own [getOrPut] block for other keys.
 */
class DetachedAttributeStore<K : Any, V : Any> {
    private val values = HashMap<K, V>()

    fun getOrPut(key: K, compute: () -> V): V = values[key] ?: compute().also { values[key] = it }
}

/**
 * Pairs the items of both iterables by position; the shorter one is padded with nulls.
 */
fun <T, R> Iterable<T>.zipAll(other: Iterable<R>): List<Pair<T?, R?>> {
    val first = iterator()
    val second = other.iterator()
    val result = ArrayList<Pair<T?, R?>>()
    while (first.hasNext() || second.hasNext())
        result.add((if (first.hasNext()) first.next() else null) to (if (second.hasNext()) second.next() else null))
    return result
}
