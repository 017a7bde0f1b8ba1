// Stand-in for the platform's runtime: only the members this library calls.
package com.e1c.g5rt.utils.common

/**
 * The language in which queries are written and messages are named.
 */
enum class LangAlias {
    English,
    Russian;

    companion object {
        val DEFAULT = English
    }
}
