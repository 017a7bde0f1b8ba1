/*
 * Holds a field's name and expression as field data and rebuilds a ModelDependantExpressionField
 * on a given view. The superclass receives the name for both names and a null type domain, because
 * the real type is computed later by the field from its expression.
 */
package com.e1c.g5.treesql.internal.lang.schema

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.types.TypeDomain
import com.e1c.g5.datalayer.views.IExpressionField
import com.e1c.g5.datalayer.views.IView
import com.e1c.g5.datalayer.views.impl.FieldData
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.internal.lang.transformation.compound.ITypeSystemContext
import com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation.ITypeCalculator
import com.e1c.g5.treesql.text.QueryStringBuilder
import com.e1c.g5.treesql.text.TextGenerator
import com.e1c.g5rt.utils.common.LangAlias

class ModelDependantExpressionFieldData(
    private val typeSystemContext: ITypeSystemContext,
    private val typeCalculator: ITypeCalculator,
    private val textGeneratorFactory: (QueryStringBuilder) -> TextGenerator,
    private val langAlias: LangAlias,
    name: ShortName,
    val expression: IExpression
) : FieldData(name, name, TypeDomain.nullType()) {

    /**
     * All stored dependencies are passed through so the new field can compute its own text and
     * type. Only the view comes from the caller.
     */
    override fun toField(view: IView): IExpressionField {
        return ModelDependantExpressionField(
            typeSystemContext, typeCalculator, textGeneratorFactory,
            langAlias, name, expression, view
        )
    }
}
