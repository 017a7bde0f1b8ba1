/*
 * Adds size checks to values written by INSERT ... VALUES, INSERT ... SELECT and UPDATE statements
 * whose target fields limit string length or byte size. Each override lets the base
 * DmlStatementPostTransformer run first, then the matching addLengthValidation overload pairs
 * every written expression with its target field. transformToSizeCheck constant-folds the
 * expression through constComputer where possible and hands it to doTransformToSizeCheck. That
 * step wraps it in a CASE on the value's type, whose branches from makeTypeCheckAlternative
 * compare the length with the field limit and carry a serialized assertion error. Fields and
 * expressions with no applicable limit come back untouched.
 */
package com.e1c.g5.treesql.internal.lang.transformation.initialtransforms

import com.e1c.g5.datalayer.mapping.IDbTypeRegistry
import com.e1c.g5.datalayer.misc.OwnerContext
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeNature
import com.e1c.g5.datalayer.typemirrors.TypeMirror
import com.e1c.g5.datalayer.typemirrors.g5.G5_TYPE_MAP
import com.e1c.g5.datalayer.typemirrors.spi.ITypeMirrorRegistry
import com.e1c.g5.datalayer.views.IField
import com.e1c.g5.datalayer.views.INamedView
import com.e1c.g5.datalayer.views.IViewProvider
import com.e1c.g5.treesql.ComputationResult
import com.e1c.g5.treesql.DerivativeParameterContainer
import com.e1c.g5.treesql.IConstComputer
import com.e1c.g5.treesql.IParameterCachingBoundContainer
import com.e1c.g5.treesql.ast.withPosition
import com.e1c.g5.treesql.ast.expressions.CaseExpression
import com.e1c.g5.treesql.ast.expressions.CompareExpression
import com.e1c.g5.treesql.ast.expressions.CompareOperator
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.ast.misc.asSynthetic
import com.e1c.g5.treesql.ast.statements.ExpressionInsertValue
import com.e1c.g5.treesql.ast.statements.ExpressionSelectListItem
import com.e1c.g5.treesql.ast.statements.InsertSelectStatement
import com.e1c.g5.treesql.ast.statements.InsertValuesStatement
import com.e1c.g5.treesql.ast.statements.SetExpressionsFieldValue
import com.e1c.g5.treesql.ast.statements.UpdateStatement
import com.e1c.g5.treesql.internal.lang.messages
import com.e1c.g5.treesql.internal.lang.schema.IFieldExpressionProvider
import com.e1c.g5.treesql.internal.lang.transformation.compound.ITypeSystemContext
import com.e1c.g5.treesql.internal.lang.transformation.context.linking.TableLinker
import com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation.ITypeCalculator
import com.e1c.g5.treesql.lang.execution.assertion.AssertionErrorExData
import com.e1c.g5.treesql.lang.execution.assertion.AssertionType
import com.e1c.g5.treesql.lang.execution.assertion.PositionData
import com.e1c.g5.treesql.lang.functions.OBJECT_MAPPER
import com.e1c.g5.treesql.lang.functions.ByteSizeFunctionExpression
import com.e1c.g5.treesql.lang.functions.GuardedValueFunctionExpression
import com.e1c.g5.treesql.lang.functions.StringLengthFunctionExpression
import com.e1c.g5.treesql.lang.functions.ValueTypeFunctionExpression
import com.e1c.g5rt.types.IG5Type
import com.e1c.g5rt.types.utils.INamespaceContext
import com.e1c.g5rt.utils.common.LangAlias

/**
 * Post-transformation for DML statements that provide additional string and binary field length validations
 */
internal class SizeFieldCheckDmlStatementPostTransformer(langAlias: LangAlias, namespaceContext: INamespaceContext, ownerContext: OwnerContext?, viewProvider: IViewProvider, typeSystemContext: ITypeSystemContext, fieldExpressionProvider: IFieldExpressionProvider, tableLinker: TableLinker, typeCalculator: ITypeCalculator, typeMirrorRegistry: ITypeMirrorRegistry<IG5Type>, parameterBoundContainer: IParameterCachingBoundContainer, dbTypeRegistry: IDbTypeRegistry, constComputer: IConstComputer, derivativeParameterContainer: DerivativeParameterContainer, parameterTypeDeduceMode: Boolean) : DmlStatementPostTransformer(langAlias, namespaceContext, ownerContext, viewProvider, typeSystemContext, fieldExpressionProvider, tableLinker, typeCalculator, typeMirrorRegistry, parameterBoundContainer, dbTypeRegistry, constComputer, derivativeParameterContainer, parameterTypeDeduceMode) {

    override fun postTransformInsertValuesStatement(view: INamedView, statement: InsertValuesStatement) {
        // The base post-transformation runs before the values are wrapped, so the size check
        // applies to the expressions it leaves behind.
        super.postTransformInsertValuesStatement(view, statement)

        addLengthValidation(view, statement)
    }

    override fun postTransformInsertSelect(view: INamedView, statement: InsertSelectStatement) {
        super.postTransformInsertSelect(view, statement)

        addLengthValidation(view, statement)
    }

    override fun postTransformUpdateStatement(view: INamedView, statement: UpdateStatement) {
        super.postTransformUpdateStatement(view, statement)

        addLengthValidation(view, statement)
    }

    private fun addLengthValidation(view: INamedView, statement: UpdateStatement) {
        for (i in statement.fieldValues.indices) {
            val setFieldValue = statement.fieldValues[i]
            val field = view.getField(setFieldValue.field)

            // Only SET items holding an expression are wrapped; other kinds of field values are
            // left as they are.
            if (setFieldValue is SetExpressionsFieldValue) {
                setFieldValue.value = transformToSizeCheck(setFieldValue.value, field)
            }
        }
    }

    private fun addLengthValidation(view: INamedView, statement: InsertValuesStatement) {
        for (i in statement.values.indices) {
            val insertValue = statement.values[i]

            // Values line up with statement.fields by index, so the i-th value is checked against
            // the i-th target field; non-expression values are skipped.
            if (insertValue is ExpressionInsertValue) {
                insertValue.expression = transformToSizeCheck(insertValue.expression, view.getField(statement.fields[i]))
            }
        }
    }

    private fun addLengthValidation(view: INamedView, statement: InsertSelectStatement) {
        for (part in statement.select.unionParts) {
            for (i in part.selectList.indices) {
                // Each union part's select list is matched to the target fields by position; the
                // cast throws if an item is not an ExpressionSelectListItem.
                val item = part.selectList[i] as ExpressionSelectListItem

                item.expression = transformToSizeCheck(item.expression, view.getField(statement.fields[i]))
            }
        }
    }

    private fun transformToSizeCheck(expression: IExpression, field: IField): IExpression {
        // A Computed result replaces the expression with a constant of that value at the same
        // position; CanNotBeComputed wraps the expression itself; NeedParameters wraps it and
        // passes the result to createDerivativeParameter with the type context.
        return when (val computationResult = constComputer.compute(expression, false)) {
            is ComputationResult.Computed -> {
                doTransformToSizeCheck(ConstantExpression.Description.arbitrary(computationResult.result).withPosition(expression.position), field)
            }
            is ComputationResult.CanNotBeComputed -> {
                doTransformToSizeCheck(expression, field)
            }
            is ComputationResult.NeedParameters -> {
                return createDerivativeParameter(typeCalculator, derivativeParameterContainer, typeSystemContext, parameterTypeDeduceMode,
                    doTransformToSizeCheck(expression, field))
            }
        }
    }

    private fun doTransformToSizeCheck(expression: IExpression, field: IField): IExpression {
        val fieldHasBytesLimit = field.typeDomain.hasBytesLimit()
        val fieldHasStringLimit = field.typeDomain.hasStringLimit()
        // A field with neither a byte nor a string limit needs no check.
        if (!fieldHasStringLimit && !fieldHasBytesLimit) {
            return expression
        }

        val expressionType = typeCalculator.getExpressionType(typeSystemContext, expression)
        val hasBinaryDescriptor = expressionType.binaryDescriptor() != null
        val hasStringDescriptor = expressionType.stringDescriptor() != null
        // If the expression's type can be neither binary nor string, no length can exceed the
        // limit, so it is returned as is.
        if (!hasBinaryDescriptor && !hasStringDescriptor) {
            return expression
        }

        val alternatives = mutableListOf<CaseExpression.Alternative>()

        // Binary alternative is added before the string one; each part of the CASE takes its own
        // deepCopyRaw of the expression.
        if (fieldHasBytesLimit && hasBinaryDescriptor) {
            alternatives.add(makeTypeCheckAlternative(expression, field, ByteSizeFunctionExpression(expression.deepCopyRaw(false) as IExpression), field.typeDomain.bytesQualifier().length, G5_TYPE_MAP.get(PrimitiveTypeNature.Binary)))
        }

        if (fieldHasStringLimit && hasStringDescriptor) {
            alternatives.add(makeTypeCheckAlternative(expression, field, StringLengthFunctionExpression(expression.deepCopyRaw(false) as IExpression), field.typeDomain.stringQualifier().length, G5_TYPE_MAP.get(PrimitiveTypeNature.String)))
        }

        // Values of types without a checked alternative pass through unchanged
        val elseExpression = if (alternatives.size < expressionType.typeSet.size) {
            expression.deepCopyRaw(false) as IExpression
        } else null

        // With no ELSE, every type in the expression's type set has an alternative, which
        // unreachableElse records.
        return CaseExpression(null, alternatives, elseExpression).apply { if (elseExpression == null) {
            unreachableElse = true
        }

        }
    }

    /**
     * Builds WHEN value type = type THEN a guarded value combining the check lengthExpression <=
     * lengthLimit, the serialized error and the value; for a field limited to 10 characters the
     * check is string length of the value <= 10.
     */
    private fun makeTypeCheckAlternative(expression: IExpression, field: IField, lengthExpression: IExpression, lengthLimit: Int, type: TypeMirror): CaseExpression.Alternative {
        val pos = expression.position
        // The message names the limit, the full name of the field's view and the quoted field name
        // in langAlias; the cast of field.view to INamedView throws for other views, and position
        // data is attached only when the expression has a position.
        val error = AssertionErrorExData(messages.expected_data_size(lengthLimit,
            (field.view as INamedView).getName(langAlias).fullName, field.getName(langAlias).nameQuoted), pos
            ?.let { PositionData(it) })
        // Marks the failure as a data error rather than another assertion type.
        error.type = AssertionType.DATA

        val lengthCheck = CompareExpression(CompareOperator.LESS_OR_EQ, lengthExpression,
            ConstantExpression.Description.number(lengthLimit), true)
        // The assertion data is serialized to a JSON string so it can be stored inside the guarded
        // value expression.
        val errorJson = OBJECT_MAPPER.writeValueAsString(error)
        val lengthValidation = GuardedValueFunctionExpression(lengthCheck, errorJson, true, expression.deepCopyRaw(false) as IExpression).asSynthetic()

        // This branch is chosen only when the value's runtime type equals the given Binary or
        // String type mirror, so each length function is applied only to values of its own kind.
        val typeCompare = CompareExpression(CompareOperator.EQ, ValueTypeFunctionExpression(expression.deepCopyRaw(false) as IExpression, true, langAlias),
            ConstantExpression.Description.type(type), true)

        return CaseExpression.Alternative(typeCompare, lengthValidation)
    }
}
