/*
 * Each constant pairs an English spelling with a Russian one through Term.term, English first.
 * Multi-word keywords such as GROUP BY are one term holding the whole phrase with its inner space,
 * so the phrase is written as a unit. The constants are grouped by comment into clauses,
 * operators, aggregates, functions and generated names.
 */
package com.e1c.g5.treesql.domain

import com.e1c.g5rt.utils.common.Term

/**
 * Keywords and fixed names of the query language, in English and Russian. The text generator
 * writes queries with them; messages quote them in the query's language.
 */
object QueryTerms {
    // Statements and clauses
    val SELECT = Term.term("SELECT", "ВЫБРАТЬ")
    val ALLOWED = Term.term("ALLOWED", "РАЗРЕШЕННЫЕ")
    val DISTINCT = Term.term("DISTINCT", "РАЗЛИЧНЫЕ")
    val TOP = Term.term("TOP", "ПЕРВЫЕ")
    val INTO = Term.term("INTO", "ПОМЕСТИТЬ")
    val FROM = Term.term("FROM", "ИЗ")
    val WHERE = Term.term("WHERE", "ГДЕ")
    /**
     * The Russian spelling of BY here, in ORDER_BY and in INDEX_BY is the same word as the Russian
     * spelling of ON, so a text search for the Russian ON also matches these clauses.
     */
    val GROUP_BY = Term.term("GROUP BY", "СГРУППИРОВАТЬ ПО")
    val HAVING = Term.term("HAVING", "ИМЕЮЩИЕ")
    val ORDER_BY = Term.term("ORDER BY", "УПОРЯДОЧИТЬ ПО")
    val OFFSET = Term.term("OFFSET", "СМЕЩЕНИЕ")
    val FETCH = Term.term("FETCH", "ПОЛУЧИТЬ")
    val INDEX_BY = Term.term("INDEX BY", "ИНДЕКСИРОВАТЬ ПО")
    val UNION = Term.term("UNION", "ОБЪЕДИНИТЬ")
    /**
     * ALL is a term of its own rather than part of UNION, so UNION ALL is written as two terms.
     */
    val ALL = Term.term("ALL", "ВСЕ")
    val AS = Term.term("AS", "КАК")
    val ASC = Term.term("ASC", "ВОЗР")
    val DESC = Term.term("DESC", "УБЫВ")
    val INNER_JOIN = Term.term("INNER JOIN", "ВНУТРЕННЕЕ СОЕДИНЕНИЕ")
    val LEFT_JOIN = Term.term("LEFT JOIN", "ЛЕВОЕ СОЕДИНЕНИЕ")
    val RIGHT_JOIN = Term.term("RIGHT JOIN", "ПРАВОЕ СОЕДИНЕНИЕ")
    val FULL_JOIN = Term.term("FULL JOIN", "ПОЛНОЕ СОЕДИНЕНИЕ")
    val ON = Term.term("ON", "ПО")
    /**
     * The last word of the Russian INSERT INTO is spelled like the Russian IN.
     */
    val INSERT_INTO = Term.term("INSERT INTO", "ДОБАВИТЬ В")
    val VALUES = Term.term("VALUES", "ЗНАЧЕНИЯ")
    val UPDATE = Term.term("UPDATE", "ИЗМЕНИТЬ")
    val SET = Term.term("SET", "УСТАНОВИТЬ")
    val DELETE = Term.term("DELETE", "УДАЛИТЬ")
    val CREATE_TEMP_TABLE = Term.term("CREATE TEMPORARY TABLE", "СОЗДАТЬ ВРЕМЕННУЮ ТАБЛИЦУ")
    val CREATE_INDEX = Term.term("CREATE INDEX", "СОЗДАТЬ ИНДЕКС")
    val DROP = Term.term("DROP", "УНИЧТОЖИТЬ")
    val TRUNCATE = Term.term("TRUNCATE", "ОЧИСТИТЬ")
    /**
     * The Russian spelling of DEFAULT is a single word with no space, unlike the other multi-word
     * Russian terms here.
     */
    val DEFAULT = Term.term("DEFAULT", "ПОУМОЛЧАНИЮ")
    val IDENTITY = Term.term("IDENTITY", "ИДЕНТИФИКАТОР")

    // Operators and expressions
    val AND = Term.term("AND", "И")
    val OR = Term.term("OR", "ИЛИ")
    val NOT = Term.term("NOT", "НЕ")
    val IN = Term.term("IN", "В")
    val BETWEEN = Term.term("BETWEEN", "МЕЖДУ")
    val LIKE = Term.term("LIKE", "ПОДОБНО")
    val ESCAPE = Term.term("ESCAPE", "СПЕЦСИМВОЛ")
    val IS = Term.term("IS", "ЕСТЬ")
    /**
     * Only the words DISTINCT FROM are held here; IS and NOT are separate terms.
     */
    val DISTINCT_FROM = Term.term("DISTINCT FROM", "ОТЛИЧНО ОТ")
    val MATCHES = Term.term("MATCHES", "СООТВЕТСТВУЕТ")
    val EXISTS = Term.term("EXISTS", "СУЩЕСТВУЕТ")
    val REFS = Term.term("REFS", "ССЫЛКА")
    val CASE = Term.term("CASE", "ВЫБОР")
    val WHEN = Term.term("WHEN", "КОГДА")
    val THEN = Term.term("THEN", "ТОГДА")
    val ELSE = Term.term("ELSE", "ИНАЧЕ")
    val END = Term.term("END", "КОНЕЦ")
    val CAST = Term.term("CAST", "ВЫРАЗИТЬ")
    val TYPE = Term.term("TYPE", "ТИП")
    val TRUE = Term.term("TRUE", "ИСТИНА")
    val FALSE = Term.term("FALSE", "ЛОЖЬ")
    /**
     * NULL is the only keyword spelled the same in both languages.
     */
    val NULL = Term.term("NULL", "NULL")
    val UNDEFINED = Term.term("UNDEFINED", "НЕОПРЕДЕЛЕНО")

    // Aggregates
    val COUNT = Term.term("COUNT", "КОЛИЧЕСТВО")
    val SUM = Term.term("SUM", "СУММА")
    val AVG = Term.term("AVG", "СРЕДНЕЕ")
    val MIN = Term.term("MIN", "МИНИМУМ")
    val MAX = Term.term("MAX", "МАКСИМУМ")

    // Built-in functions named by terms
    val SUBSTRING_FUNCTION = Term.term("Substring", "Подстрока")
    val LENGTH_FUNCTION = Term.term("Length", "Длина")
    val CONTAINS_FUNCTION = Term.term("Contains", "Содержит")
    val STARTS_WITH_FUNCTION = Term.term("StartsWith", "НачинаетсяС")
    val ENDS_WITH_FUNCTION = Term.term("EndsWith", "ЗаканчиваетсяНа")
    val IS_NULL_FUNCTION = Term.term("IsNull", "ЕстьNull")
    val REPLACE_NULL_FUNCTION = Term.term("ReplaceNull", "ЗаменитьNull")
    val FIRST_NOT_NULL_FUNCTION = Term.term("FirstNotNull", "ПервыйНеNull")
    val SIZE_FUNCTION = Term.term("Size", "Размер")
    val VALUE_TYPE_FUNCTION = Term.term("ValueType", "ТипЗначения")
    val GET_TYPE_FUNCTION = Term.term("GetType", "ПолучитьТип")
    /**
     * RECORD_AUTO_NUMBER has no _FUNCTION suffix, although it sits in the functions group.
     */
    val RECORD_AUTO_NUMBER = Term.term("RecordAutoNumber", "АвтономерЗаписи")

    // Generated names and type words
    val DEFAULT_FIELD_ALIAS = Term.term("Field", "Поле")
    val DEFAULT_TABLE_ALIAS = Term.term("T", "Т")
    val ANY_TYPE = Term.term("Any", "Любой")
}
