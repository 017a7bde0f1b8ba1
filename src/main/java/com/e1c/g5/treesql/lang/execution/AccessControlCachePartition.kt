package com.e1c.g5.treesql.lang.execution

/**
 * Selects how cached access-control results are partitioned by the kind of read predicate in
 * force.
 */
enum class AccessControlCachePartition {
  /** Common read predicate for all users. */
  REGULAR,

  /** Different read predicates for user with and without anonymous read. */
  ANONYMOUS,

  /** No read predicate at all. */
  NO
}
