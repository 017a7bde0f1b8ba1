/*
 * Declares a query function that takes no arguments and yields an integer-like decimal record
 * number, and limits where it may be written. checkParameterDeclarations runs four checks in
 * order, and each failure throws a validation exception that names the function in the query's
 * language. The call must be a whole select list item, and its enclosing select must create a temp
 * table. That select must have exactly one union part, whose select list may hold the call at most
 * once. getType always answers a decimal domain built with the int-like descriptor.
 */
package com.e1c.g5.treesql.lang.functions

import com.e1c.g5.datalayer.typemirrors.DecimalTypeDescriptor
import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.ast.expressions.IFunctionExpressionDescription
import com.e1c.g5.treesql.ast.getEnclosing
import com.e1c.g5.treesql.ast.statements.ExpressionSelectListItem
import com.e1c.g5.treesql.ast.statements.SelectStatement
import com.e1c.g5.treesql.domain.QueryTerms
import com.e1c.g5.treesql.internal.lang.functions.FunctionSignature
import com.e1c.g5.treesql.internal.lang.functions.IFunctionTypeComputationDependencies
import com.e1c.g5.treesql.internal.lang.functions.TreeSqlFunction
import com.e1c.g5.treesql.internal.lang.messages
import com.e1c.g5.treesql.lang.createValidationException

/**
 * Автоматически присваиваемый номер записи
 */
object RecordAutoNumberFunction:
	TreeSqlFunction(
		name = QueryTerms.RECORD_AUTO_NUMBER,
		signature = FunctionSignature(emptyList())
	)
{
	override val nodeDescription: IFunctionExpressionDescription
		get() = RecordAutoNumberFunctionExpression.Description

	override fun checkParameterDeclarations(
		dependencies: IFunctionTypeComputationDependencies,
		node: FunctionExpression
		)
	{
		if (node.parent !is ExpressionSelectListItem)
			throw node.createValidationException(
				messages.record_auto_number_function_can_be_used_only_in_select_list(
					QueryTerms.RECORD_AUTO_NUMBER.inLang(dependencies.langAlias)
				)
			)
		// Runs after the parent check, so the call is already known to sit directly in a select
		// list item.
		val selectStatement = node.getEnclosing<SelectStatement>()
		if (!selectStatement.isTempTableCreation)
			throw node.createValidationException(
				messages.record_auto_number_function_can_be_used_only_in_temp_table_creation_queries(
					QueryTerms.RECORD_AUTO_NUMBER.inLang(dependencies.langAlias)
				)
			)
		if (selectStatement.unionParts.size != 1)
			throw node.createValidationException(
				messages.record_auto_number_function_can_not_be_used_in_queries_with_unions(
					QueryTerms.RECORD_AUTO_NUMBER.inLang(dependencies.langAlias)
				)
			)
		// The count includes this call itself, and take(2) stops the scan as soon as a second
		// occurrence turns up, so a result of 2 means a duplicate. Only items whose whole
		// expression is the call are counted.
		val autoNumberCount = selectStatement.unionParts.single().selectList
			.asSequence()
			.filter { it is ExpressionSelectListItem && it.expression is RecordAutoNumberFunctionExpression }
			.take(2)
			.count()
		if (autoNumberCount > 1)
			throw node.createValidationException(
				messages.record_auto_number_function_can_be_used_at_most_once(
					QueryTerms.RECORD_AUTO_NUMBER.inLang(dependencies.langAlias)
				)
			)

	}

	override fun getType(
		dependencies: IFunctionTypeComputationDependencies,
		node: FunctionExpression
		): TypeMirrorDomain =
		TypeMirrorDomain.create(
			dependencies.typeMap,
			dependencies.typeMap.decimal,
			DecimalTypeDescriptor.INT_LIKE
		)

}
