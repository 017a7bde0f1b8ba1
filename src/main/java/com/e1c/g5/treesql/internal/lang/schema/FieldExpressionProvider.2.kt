package com.e1c.g5.treesql.internal.lang.schema

import com.e1c.g5.datalayer.misc.DO_SLOW_CHECK
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMap
import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.treesql.ast.withoutParent
import com.e1c.g5.treesql.ast.expressions.CaseExpression
import com.e1c.g5.treesql.ast.expressions.CastExpression
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.lang.functions.GetTypeFunctionExpression
import com.e1c.g5rt.utils.common.LangAlias

val FIELD_EXPRESSION_TABLE_ALIAS: ShortName = ShortName.unqualified("FieldExpressionTableAlias")


/**
 * Wraps the expression into a CASE over its type, casting each value whose present descriptor
 * does not include the required one.
 */
fun cropExpressionDescriptorsToTypeDomain(
    typeMap: PrimitiveTypeMap,
    expression: IExpression,
    presentTypeDomain: TypeMirrorDomain,
    requiredTypeDomain: TypeMirrorDomain,
    langAlias: LangAlias
): IExpression {
    // The check runs only when DO_SLOW_CHECK is set; it requires every present type to also be in
    // the required domain.
    if (DO_SLOW_CHECK) {
        check(requiredTypeDomain.typeSet.containsAll(presentTypeDomain.typeSet)) { "" }
    }
    // Keeps only required descriptors whose type is present but whose present descriptor does not
    // already include them; types absent from the present domain need no cast.
    val typesWithDescriptors = requiredTypeDomain.descriptors.asSequence()
        .filter { descriptor ->
            val presentDescriptor = presentTypeDomain.typeDescriptor(descriptor.nature)
            presentDescriptor != null && !presentDescriptor.includes(descriptor)
        }
        .map { descriptor -> typeMap[descriptor.nature] to descriptor }
        .toList()
    // When every present descriptor already fits, the expression is returned unchanged and no CASE
    // is built.
    if (typesWithDescriptors.none())
        return expression

    val alternatives = ArrayList<CaseExpression.Alternative>()
    for ((type, descriptor) in typesWithDescriptors) {
        alternatives += CaseExpression.Alternative(
            ConstantExpression.Description.type(type),
            CastExpression(expression.deepCopyRaw(true) as IExpression, type, descriptor)
        )
    }
    // If some present types need no cast, ELSE returns the original expression for them.
    val elseExpression = if (typesWithDescriptors.size < presentTypeDomain.typeSet.size) {
        expression.withoutParent()
    } else {
        // When every present type needs a cast and there is just one, the value's type is known,
        // so the bare cast is returned without a CASE.
        alternatives.singleOrNull()?.let { return it.value.withoutParent() }
    }

    val getTypeOfExpression = GetTypeFunctionExpression(expression.deepCopyRaw(true) as IExpression, true, langAlias)
    return CaseExpression(getTypeOfExpression, alternatives, elseExpression).also {
        // With no ELSE, every present type is covered by an alternative, so the else branch is
        // marked unreachable.
        if (elseExpression == null) {
            it.unreachableElse = true
        }
    }
}
