package com.e1c.g5.treesql.internal.lang.transformation.compound.expressions

import com.e1c.g5.datalayer.typemirrors.Length
import com.e1c.g5.datalayer.typemirrors.StringTypeDescriptor
import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.datalayer.typemirrors.dbms.DB_TYPE_MAP
import com.e1c.g5.treesql.SingleValueTransformer
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.ComposeExpression

// wraps the node so that the transformer is applied to its value; the result is typed as an unlimited string
fun applyTransformationToExternalExpression(node: IExpression, transformer: SingleValueTransformer): IExpression {
    // The empty string is the name given to the composed expression. The result type is fixed to
    // an unlimited-length string of the db type map, whatever type the node had.
    return ComposeExpression(
        SingleValueTransformerCaller(transformer),
        "",
        node,
        TypeMirrorDomain.create(
            DB_TYPE_MAP,
            DB_TYPE_MAP.string,
            StringTypeDescriptor.create(Length.Unlimited, false)
        )
    )
}
