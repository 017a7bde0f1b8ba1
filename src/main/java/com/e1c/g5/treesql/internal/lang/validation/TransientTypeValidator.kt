/*
 * Rejects a value that is itself a type mirror when the database type registry marks that type as
 * transient. The error is reported against the target view's name.
 */
package com.e1c.g5.treesql.internal.lang.validation

import com.e1c.g5.datalayer.mapping.IDbTypeRegistry
import com.e1c.g5.datalayer.misc.TextPosition
import com.e1c.g5.datalayer.misc.TreeSqlValidationException
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMirror.Type
import com.e1c.g5.datalayer.typemirrors.TypeMirror
import com.e1c.g5.datalayer.typemirrors.basevalues.getTypeMirror
import com.e1c.g5.datalayer.typemirrors.spi.ITypeMirrorRegistry
import com.e1c.g5.datalayer.views.INamedView
import com.e1c.g5.treesql.internal.lang.messages
import com.e1c.g5rt.types.IG5Type
import com.e1c.g5rt.utils.common.LangAlias

class TransientTypeValidator(
    private val dbTypeRegistry: IDbTypeRegistry,
    private val typeMirrorRegistry: ITypeMirrorRegistry<IG5Type>,
    private val langAlias: LangAlias,
) {

    /**
     * Values whose type is not Type pass, and the cast to TypeMirror is made only after that test
     * succeeds.
     */
    fun validate(value: Any?, errorPosition: TextPosition?, view: INamedView) {
        // A value whose type is "type" is itself a type mirror
        if (getTypeMirror(typeMirrorRegistry.typeMap, value) is Type &&
            dbTypeRegistry.isTransientType(value as TypeMirror)
        ) {
            // The view's name in the validator's language goes into the message, and the error is
            // raised at the given position.
            val errorMessage = messages.attempt_to_insert_transient_type_expression_in_persistent_table(
                view.getName(langAlias),
            )
            throw TreeSqlValidationException(errorPosition, errorMessage)
        }
    }

}
