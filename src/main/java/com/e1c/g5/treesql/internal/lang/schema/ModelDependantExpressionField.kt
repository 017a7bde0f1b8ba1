/*
 * Exposes a query expression as a field of a view, deriving its text and type on demand rather
 * than storing them. Each read of expressionText or typeDomain reruns text generation or type
 * calculation, so toData snapshots the values current at that moment.
 */
package com.e1c.g5.treesql.internal.lang.schema

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.typemirrors.g5.TypeDomainUtils
import com.e1c.g5.datalayer.types.TypeDomain
import com.e1c.g5.datalayer.views.IExpressionField
import com.e1c.g5.datalayer.views.IView
import com.e1c.g5.datalayer.views.impl.ExpressionFieldData
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.internal.lang.transformation.compound.ITypeSystemContext
import com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation.ITypeCalculator
import com.e1c.g5.treesql.text.QueryStringBuilder
import com.e1c.g5.treesql.text.TextGenerator
import com.e1c.g5.treesql.text.getNodeText
import com.e1c.g5rt.utils.common.LangAlias

class ModelDependantExpressionField(
    private val typeSystemContext: ITypeSystemContext,
    private val typeCalculator: ITypeCalculator,
    private val textGeneratorFactory: (QueryStringBuilder) -> TextGenerator,
    private val langAlias: LangAlias,
    override val name: ShortName,
    val expression: IExpression,
    override val view: IView
) : IExpressionField {

    /**
     * The text is rendered anew on every read, using the supplied text generator factory and
     * language alias.
     */
    override val expressionText: String
        get() = expression.getNodeText(textGeneratorFactory, langAlias)

    /**
     * No separate localized name is kept, so nameRu always equals name.
     */
    override val nameRu: ShortName
        get() = name

    /**
     * The expression's type is computed through the type calculator and then translated with the
     * type mirror registry from the same type system context.
     */
    override val typeDomain: TypeDomain
        get() = TypeDomainUtils.translateTypeDomain(
            typeSystemContext.typeMirrorRegistry,
            typeCalculator.getExpressionType(typeSystemContext, expression)
        )

    override fun toData(): ExpressionFieldData {
        return ExpressionFieldData(name, nameRu, typeDomain, expressionText)
    }

    override fun toString(): String {
        return "ModelDependantExpressionField: $name"
    }

    /**
     * Only the expression is compared, so fields with different names or views but the same
     * expression are equal. hashCode uses the expression alone to stay consistent with this.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ModelDependantExpressionField

        if (expression != other.expression) return false

        return true
    }

    override fun hashCode(): Int = expression.hashCode()
}
