package com.e1c.g5.treesql

/**
 * The external sub-expressions of a statement, named "e", "e2", "e3" and so on; an equal
 * sub-expression registered again keeps its first name.
 */
class ExternalSubExpressionsContainer : EntityByNameContainer<ExternalSubExpression>("e")
