package com.e1c.g5.treesql.lang.execution

import com.e1c.g5.datalayer.misc.TextPosition
import com.e1c.g5.datalayer.views.IMultipleFieldView
import com.e1c.g5.datalayer.views.INamedView
import com.e1c.g5.datalayer.views.ITempTableView
import com.e1c.g5.treesql.internal.lang.messages
import com.e1c.g5.treesql.internal.lang.transformation.context.linking.isValueBasedSourceName
import com.e1c.g5rt.utils.common.LangAlias

/**
 * Выбрасывает [TreeSqlAccessDeniedException], если не выполняются права для представления [view].
 */
fun IAccessControl.checkPrivilegeGranted(
    view: INamedView,
    operation: ViewOperation,
    position: TextPosition?,
    alias: LangAlias,
) {
  // A multiple-field view is checked against the rights of the view owning that field.
  val mainView = if (view is IMultipleFieldView) {
    // This is for MOTV
    view.owningMultipleField.view as INamedView
  } else view
  // Temp tables always pass; the check happens before any name lookup.
  if (view is ITempTableView) return
  if (isValueBasedSourceName(view.name)) return // current this is VALUE/UNNEST: no rights to check
  if (isPrivilegeGranted(mainView.name, operation)) return
  // The message uses the view as written, not the owning view, so the user sees the name they
  // referenced.
  throw TreeSqlAccessDeniedException(position, messages.no_right_for_table(operation.term.inLang(alias), view.getName(alias)))
}
