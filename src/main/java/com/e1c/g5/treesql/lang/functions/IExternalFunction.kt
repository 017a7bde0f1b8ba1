/*
 * Marker interface with no members, extended by IComputableExternalFunction.
 */
package com.e1c.g5.treesql.lang.functions

interface IExternalFunction
