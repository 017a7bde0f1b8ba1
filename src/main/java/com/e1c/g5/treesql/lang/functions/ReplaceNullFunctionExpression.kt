/*
 * AST node for the replace-null call, built on IsNullFunctionExpression and differing only in its
 * definition, its description and the extension flag.
 */
package com.e1c.g5.treesql.lang.functions

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.ast.expressions.FunctionExpressionDescriptionBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.IFunctionExpressionDescription
import com.e1c.g5.treesql.internal.lang.functions.TreeSqlFunction
import com.e1c.g5rt.utils.common.LangAlias

/**
 * Подставить вместо NULL
 */
internal class ReplaceNullFunctionExpression: IsNullFunctionExpression
{
	// Private, so blank nodes come only from Description.createBlank, which fills them in later.
	private constructor(): super()

	// Every named construction marks the node as an extension call right after init.
	constructor(name: ShortName, parameters: MutableList<IExpression>): this()
	{
		super.init(name, parameters)
		isExtensionCall = true
	}

	// Builds a two-operand call whose name comes from ReplaceNullFunction in the given language,
	// using the default alias when none is passed.
	constructor(
		first: IExpression,
		second: IExpression,
		langAlias: LangAlias = LangAlias.DEFAULT
		                   ): this(
		name = ReplaceNullFunction.getName(langAlias),
		parameters = mutableListOf(first, second)
	                                                                                              )

	override val description: IFunctionExpressionDescription
		get() = Description

	override val definition: TreeSqlFunction
		get() = ReplaceNullFunction

	companion object Description : FunctionExpressionDescriptionBase()
	{
		override fun createBlank() = ReplaceNullFunctionExpression()
	}
}
