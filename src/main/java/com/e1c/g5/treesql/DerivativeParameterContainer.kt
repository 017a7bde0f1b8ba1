package com.e1c.g5.treesql

/**
 * The parameters the compiler derives from input parameters while it transforms a statement,
 * named "p", "p2", "p3" and so on; an equal parameter registered again keeps its first name.
 */
class DerivativeParameterContainer : EntityByNameContainer<DerivativeParameter>("p")
