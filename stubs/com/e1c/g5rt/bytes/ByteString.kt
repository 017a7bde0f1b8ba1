// Stand-in for the platform's runtime: only the members this library calls.
package com.e1c.g5rt.bytes

/**
 * An immutable byte sequence. Ordering is lexicographic over unsigned bytes, a prefix coming first.
 */
class ByteString(bytes: ByteArray) : Comparable<ByteString> {
    private val bytes: ByteArray = bytes.copyOf()

    fun size(): Int = bytes.size

    /**
     * The backing array itself, not a copy: the caller must not change it.
     */
    fun asUnsafeByteArray(): ByteArray = bytes

    fun concat(other: ByteString): ByteString = ByteString(bytes + other.bytes)

    override fun compareTo(other: ByteString): Int {
        for (i in 0 until minOf(bytes.size, other.bytes.size)) {
            val order = (bytes[i].toInt() and 0xFF).compareTo(other.bytes[i].toInt() and 0xFF)
            if (order != 0) return order
        }
        return bytes.size.compareTo(other.bytes.size)
    }

    override fun equals(other: Any?): Boolean = other is ByteString && bytes.contentEquals(other.bytes)

    override fun hashCode(): Int = bytes.contentHashCode()

    override fun toString(): String = "Bytes{" + bytes.joinToString("") { "%02X".format(it) } + "}"
}
