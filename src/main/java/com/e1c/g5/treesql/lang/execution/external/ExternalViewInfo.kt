/*
 * Holds a view's external connection id and whether subqueries may wrap it.
 */
package com.e1c.g5.treesql.lang.execution.external

data class ExternalViewInfo(val id: Int, val wrapSubQuery: Boolean)
