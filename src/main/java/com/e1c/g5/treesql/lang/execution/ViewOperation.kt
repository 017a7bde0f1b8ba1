package com.e1c.g5.treesql.lang.execution

import com.e1c.g5rt.utils.common.Term

/**
 * An operation on a view that needs a right; [term] names it in messages.
 */
enum class ViewOperation(val term: Term) {
    /**
     * Each term holds the operation's name in both languages of messages.
     */
    READ(Term.term("Read", "Чтение")),
    INSERT(Term.term("Insert", "Добавление")),
    UPDATE(Term.term("Update", "Изменение")),
    DELETE(Term.term("Delete", "Удаление")),
}
