package com.e1c.g5.treesql.lang.execution.external

/**
 * Level of query of specific [SelectStatement].
 * Each nested query has a [level] that is higher by 1 than the level of its parent query.
 */
class SelectLevel private constructor(private val level: Int) : Comparable<SelectLevel> {

    /**
     * MAX_LEVEL is a ceiling and cannot advance, which also keeps level + 1 from overflowing.
     */
    fun nextLevel(): SelectLevel {
        check(this != MAX_LEVEL)
        return SelectLevel(level + 1)
    }

    /**
     * OUTER_LEVEL cannot go lower, so level - 1 never wraps below Int.MIN_VALUE.
     */
    fun previousLevel(): SelectLevel {
        check(this != OUTER_LEVEL)
        return SelectLevel(level - 1)
    }

    override fun compareTo(other: SelectLevel): Int {
        return level.compareTo(other.level)
    }

    /**
     * Equality is by level value, so a freshly built SelectLevel(1) equals another SelectLevel(1)
     * and works as a TreeMap or hash key.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        val selectLevel = other as SelectLevel
        return level == selectLevel.level
    }

    override fun hashCode(): Int {
        return level
    }

    companion object {
        /** Level of all queries outside of current query */
        val OUTER_LEVEL: SelectLevel = SelectLevel(Int.MIN_VALUE)

        /** Starting level, before entering any query */
        val ZERO_LEVEL: SelectLevel = SelectLevel(0)

        /** Level of all queries inside of inner queries */
        val MAX_LEVEL: SelectLevel  = SelectLevel(Int.MAX_VALUE)
    }
}
