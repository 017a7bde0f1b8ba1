/*
 * Defines the catalogue of diagnostic texts for the query language, together with the single
 * shared instance that other code calls to get them. Each interface method stands for one message,
 * and its @RuString annotation holds a Russian template with numbered placeholders {0}, {1} and so
 * on. The placeholders are filled from the method's parameters by position. LocalizableFactory
 * builds the working object from the interface's Java class once, and callers read finished
 * strings through the internal messages value. Adding a message therefore takes only a new
 * annotated method, then a call through messages.
 */
package com.e1c.g5.treesql.internal.lang

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.i18n.Localizable
import com.e1c.g5.i18n.LocalizableFactory
import com.e1c.g5.i18n.RuString

@Localizable
interface IMessageList
{
    // The actual count fills {0}, and the preformatted signature list fills {1} after a line break
    // and a space. A list with several signatures keeps whatever separators the caller put between
    // them.
    @RuString("Некорректное количество параметров {0}. Возможные варианты:\n {1}")
    fun invalid_parameters_count(actualCount: Int, signatures: String): String

    @RuString("Некорректное количество параметров. Ожидается не менее {0}.")
    fun less_than_parameters_count(expectedCount: Int): String

    // The parameter number goes into {0}, the offending type's LongName into {1}, and the expected
    // type into {2}. The expected type is a plain String, so it can name a group of types that no
    // single LongName describes.
    @RuString("Некорректный тип параметра {0} (\"{1}\"). Ожидается тип \"{2}\".")
    fun invalid_parameter_type(parameterNumber: Int, type: LongName, expectedType: String): String

    // The argument order differs from invalid_parameter_type: the type comes first, then the
    // number and name. The placeholders follow that same order, so the text reads "type (T) of
    // parameter 2 (Name)". Swapping the first two arguments is caught at compile time only because
    // their types differ.
    @RuString("Некорректный тип (\"{0}\") параметра {1} (\"{2}\"). Ожидается тип \"{3}\".")
    fun invalid_parameter_type_with_name(
        type: LongName,
        parameterNumber: Int,
        parameterName: ShortName,
        expectedType: String): String

    // valueHint fills {1} and gives the user a readable form of the value whose type is wrong. The
    // next two methods repeat this shape for the case where a non-compound type is required, with
    // and without the hint.
    @RuString("Некорректный тип (\"{0}\") значения (\"{1}\"). Ожидается тип \"{2}\".")
    fun invalid_type_with_hint(
        type: LongName,
        valueHint: String,
        expectedType: String): String

    @RuString("Некорректный тип (\"{0}\") значения (\"{1}\"). Ожидается несоставной тип \"{2}\".")
    fun invalid_not_compound_type_with_hint(
        type: LongName,
        valueHint: String,
        expectedType: String): String

    @RuString("Некорректный тип (\"{0}\") значения. Ожидается несоставной тип \"{1}\".")
    fun invalid_not_compound_type(type: LongName, expectedType: String): String

    // Reported when a function is called with dot syntax on a value of the wrong type. The actual
    // type is {0} and the required type is {1}.
    @RuString("Функция не может быть вызвана через точку от типа \"{0}\". Ожидается тип \"{1}\".")
    fun invalid_extension_target(type: LongName, expectedType: String): String

    @RuString("Поле \"{0}\" не найдено.")
    fun field_not_found(fieldName: String): String

    @RuString("Найдено несколько полей с именем \"{0}\".")
    fun ambiguous_field_name(name: String): String

    // Takes one name, because the field and the table share it. The text does not say which of the
    // two would win.
    @RuString("Неоднозначное имя: найдено поле \"{0}\" и таблица с тем же именем.")
    fun field_table_name_collision(name: String): String

    @RuString("Таблица запроса с псевдонимом \"{0}\" не найдена.")
    fun query_table_not_found(name: ShortName): String

    @RuString("Не достаточно прав для чтения реквизита \"{0}\".")
    fun insufficient_rights_to_read_attribute(field: String): String

    @RuString("Реквизит \"{0}\" не найден.")
    fun attribute_not_found(field: String): String

    // These three operation messages split the failures by cause. The first takes no arguments and
    // covers any compound type. The second names a single unsupported type. The third covers
    // operands whose types differ from each other.
    @RuString("Операция не поддерживает составной тип.")
    fun operation_doesnt_support_compound_type(): String

    @RuString("Операция не поддерживает тип \"{0}\".")
    fun operation_doesnt_support_type(type: LongName): String

    @RuString("Операция не поддерживает операнды разных типов.")
    fun operation_doesnt_support_different_type_operands(): String

    @RuString("Колонка запроса с псевдонимом \"{0}\" не найдена.")
    fun query_column_with_alias_not_found(alias: String): String

    @RuString("Колонка запроса с номером {0} не найдена.")
    fun query_column_with_number_not_found(number: Int): String

    @RuString("Функция \"{0}\" не найдена.")
    fun function_not_found(name: String): String

    // The text states the rule behind it: a bare * in the select list needs exactly one table in
    // the FROM list. With two tables, the * must be qualified by a table alias.
    @RuString("При использовании в списке выборки оператора * без указания таблицы, в списке таблиц должна быть ровно одна таблица.")
    fun unqualified_asterisk_supports_only_one_table(): String

    @RuString("Не удалось определить источник полей выражения.")
    fun couldnt_determine_expressions_field_source(): String

    @RuString("Таблица \"{0}\" не найдена.")
    fun table_not_found(name: LongName): String

    @RuString("Таблица с именем \"{0}\" уже существует.")
    fun table_already_exists(name: LongName): String

    @RuString("Временная таблица с именем \"{0}\" не найдена.")
    fun temp_table_not_found(name: LongName): String

    @RuString("Таблица \"{0}\" не является временной.")
    fun table_is_not_temporary(name: LongName): String

    @RuString("Дублирующийся псевдоним таблицы \"{0}\".")
    fun duplicated_table_alias(text: ShortName): String

    @RuString("Дублирующийся псевдоним колонки \"{0}\".")
    fun duplicated_select_item_alias(text: String): String

    @RuString("Ожидается выражение несоставного типа \"{0}\".")
    fun expression_with_not_compound_type_expected(types: String): String

    // Overloaded with the next method under the same name. Kotlin picks the version by argument
    // count: no argument gives the general text, and one String inserts the property being checked
    // into {0}.
    @RuString("Ожидается константное выражение.")
    fun const_expression_expected(): String

    @RuString("В качестве значения {0} ожидается константное выражение.")
    fun const_expression_expected(property: String): String

    // The escape value must be a string of exactly one character. The following method covers a
    // related case: in a UTF-16 Kotlin String, one surrogate half can be a length-1 string, yet it
    // is still rejected as an escape value.
    @RuString("В качестве значения {0} ожидается строка длиной 1 символ.")
    fun single_char_string_expected_as_escape_value(escapeTerm: String): String

    @RuString("В качестве значения {0} не допускается использовать части суррогатных пар.")
    fun surrogate_pair_parts_not_allowed_as_escape_value(escapeTerm: String): String

    @RuString("Выражение не разрешено в предложении {0}.")
    fun expression_not_allowed_in_place(place: String): String

    @RuString("Не допускается использование вложенных запросов внутри агрегатных функций.")
    fun subqueries_not_allowed_in_aggregate_functions(): String

    @RuString("Не допускается использование вложенных агрегатных функций.")
    fun nested_aggregate_functions_not_allowed(): String

    @RuString("При наличии в запросе объединений, в списке упорядочивания не допускается использование выражений.")
    fun order_by_expressions_not_allowed_with_unions(): String

    @RuString("В запросах с Различные, в списке упорядочивания не допускается использование выражений.")
    fun order_by_expressions_not_allowed_with_distinct(): String

    @RuString("Поле \"{0}\" не входит в группу.")
    fun field_not_in_gorup(fieldName: String): String

    // The template states the constant rule for ORDER BY: only whole numbers above zero and no
    // higher than the number of result columns. For a query with 3 columns, 1 to 3 pass while 0
    // and 4 do not. The message takes no arguments, so it does not show which constant failed.
    @RuString("В предложении УПОРЯДОЧИТЬ ПО из констант могут быть только целые числа больше нуля, не превышающие число результирующих колонок.")
    fun no_consts_allowed_in_order_by(): String

    @RuString("В предложениях ИНДЕКСИРОВАТЬ ПО не допускается использовать произвольные выражения.")
    fun no_expressions_allowed_in_index_by(): String

    @RuString("Переполнение числового значения.")
    fun decimal_overflow(): String

    @RuString("Деление на ноль.")
    fun division_by_zero(): String

    // Per the text, ordering in a temp-table-creating query is allowed only together with a limit
    // on the number of selected rows.
    @RuString("При создании временных таблиц упорядочивание допускается только одновременно с ограничением количества выбираемых записей.")
    fun order_by_while_temp_table_creation_allowed_only_for_limited_queries(): String

    @RuString("Список полей для индексирования допускается указывать только при создании временных таблиц.")
    fun index_by_allowed_only_while_temp_table_creation(): String

    @RuString("При наличии в запросе ПОЛУЧИТЬ не допускается указание ПЕРВЫЕ.")
    fun top_not_allowed_in_queries_with_fetch(): String

    // The operation is passed as a String and fills {0}, and the table's LongName fills {1}. The
    // caller chooses the operation's wording.
    @RuString("Недостаточно прав для выполнения операции \"{0}\" с таблицей \"{1}\".")
    fun no_right_for_table(operation: String, view: LongName): String

    @RuString("Повторяющееся поле в списке вставляемых полей \"{0}\".")
    fun duplicate_field_in_insert_fields_list(field: String): String

    @RuString("Не найдено поле из списка вставляемых полей \"{0}\".")
    fun being_inserted_field_not_found(field: String): String

    @RuString("В списке вставляемых полей могут использоваться только обычные поля таблицы \"{0}\".")
    fun only_regular_fields_should_be_used_in_insert_fields_list(field: String): String

    // identityTerm is inserted as {0}, so the caller decides how the auto-number field kind is
    // named in the text. The update-list twin further down takes the same two arguments.
    @RuString("В списке вставляемых полей не могут использоваться поля {0} \"{1}\".")
    fun identity_fields_should_not_be_used_in_insert_fields_list(identityTerm: String, field: String): String

    @RuString("Повторяющееся поле в списке изменяемых полей \"{0}\".")
    fun duplicate_field_in_update_fields_list(field: String): String

    @RuString("Не найдено поле из списка изменяемых полей \"{0}\".")
    fun being_updated_field_not_found(field: String): String

    @RuString("В списке изменяемых полей могут использоваться только обычные поля таблицы \"{0}\".")
    fun only_regular_fields_should_be_used_in_update_fields_list(field: String): String

    @RuString("В списке изменяемых полей не могут использоваться поля {0} \"{1}\".")
    fun identity_fields_should_not_be_used_in_update_fields_list(identityTerm: String, field: String): String

    // fields is a single String, so a list of several field names must be joined by the caller
    // before the call.
    @RuString("Для не nullable полей без значения по умолчанию {0} не указаны значения для вставки.")
    fun no_values_provided_for_nonnullable_fields_without_default_value(fields: String): String

    // Here {1} comes before {0} in the template, so the second argument appears first in the text.
    // For field "Amount" and types "String, Number", the types are printed ahead of the quoted
    // field name.
    @RuString("Несовместимые типы {1} для значения поля \"{0}\".")
    fun incompatible_types_for_field_value(field: String, types: String): String

    @RuString("Конструктор структуры \"{0}\" не доступен.")
    fun unavailable_structure_constructor(structureTypeName: LongName): String

    @RuString("Неверное количество аргументов конструктора структуры. Ожидается {0}.")
    fun invalid_constructor_arguments_count(expectedCount: Int): String

    @RuString("Для поля \"{0}\" не предусмотрено значение по умолчанию.")
    fun no_default_value_available_for_field(field: String): String

    @RuString("Пустой список изменяемых полей.")
    fun empty_update_fields_list(): String

    @RuString("Количество значений не совпадает с количеством полей для вставки.")
    fun values_count_not_equals_to_being_inserted_fields_count(): String

    @RuString("Количество полей в запросе на выборку значений не совпадает с количеством полей для вставки.")
    fun fields_count_in_select_query_not_equals_to_being_inserted_fields_count(): String

    @RuString("Не установлено значение параметра \"{0}\".")
    fun parameter_value_not_set(name: String): String

    @RuString("Не установлен источник данных на основе коллекции с именем \"{0}\".")
    fun value_based_source_not_set(name: String): String

    @RuString("Некорректное значение параметра \"{0}\".")
    fun invalid_parameter_value(name: String): String

    // index fills {1} and identifies the bad element inside a list-valued parameter named by {0}.
    @RuString("Некорректное значение параметра \"{0}\" в элементе списка с индексом {1}.")
    fun invalid_parameter_value_list_item(name: String, index: Int): String

    @RuString("Параметр типа список \"{0}\" не может использоваться в выражении.")
    fun list_parameter_can_not_be_used_in_expression(name: String): String

    @RuString("Параметр типа источник данных \"{0}\" не может использоваться в выражении.")
    fun value_based_source_can_not_be_used_in_expression(name: String): String

    @RuString("Обычный параметр \"{0}\" не может использоваться в качестве источника данных.")
    fun plain_parameter_can_not_be_used_as_source(name: String): String

    // parameterNumber and parameterName both describe the same parameter, in {0} and {1}, so the
    // message can show its position and its name together.
    @RuString("В качестве значения параметра {0} (\"{1}\") допускается использовать только константные выражения.")
    fun only_const_parameters_allowed(parameterNumber: Int, parameterName: String): String

    @RuString("Создание временных таблиц во вложенных запросах не поддерживается.")
    fun temp_tables_creation_in_subqueries_not_allowed(): String

    @RuString("Указание имени создаваемой временной таблицы допускается только в первой части объединения.")
    fun created_temp_table_name_allowed_only_in_first_union_part(): String

    @RuString("Указание имени типы для структуры результата допускается только в первой части объединения.")
    fun result_structure_name_allowed_only_in_first_union_part(): String

    // Like the other ambiguity messages that follow, this one takes the candidate namespaces as
    // one preformatted String. The caller controls how they are separated.
    @RuString("Неоднозначное поле \"{0}\", возможные пространства имен: {1}")
    fun ambiguous_unqualified_field_name(name: String, namespaces: String): String

    @RuString("Неоднозначное поле \"{0}\", возможные варианты: {1}")
    fun ambiguous_attribute_name(name: ShortName, alternatives: String): String

    @RuString("Неоднозначный вызов функции \"{0}\", возможные пространства имен: {1}")
    fun ambiguous_unqualified_function_call(name: String, namespaces: String): String

    @RuString("Указание Различные поддерживается только для агрегатной функций Количество.")
    fun distinct_supported_only_for_count(): String

    @RuString("Агрегатные функции от типов \"{0}\" не поддерживаются.")
    fun aggregate_functions_not_supported_for_types(types: String): String

    @RuString("Неоднозначное имя таблицы \"{0}\", возможные пространства имен: {1}")
    fun ambiguous_unqualified_table_name(name: LongName, namespaces: String): String

    @RuString("Неоднозначное имя типа \"{0}\", возможные пространства имен: {1}")
    fun ambiguous_unqualified_type_name(name: LongName, namespaces: String): String

    // This starts a run of paired messages for name resolution. One of each pair handles a
    // qualified name that is a type name. The other handles a field that was not found, where the
    // name might have meant a type. Each pair shares the same failure cause: not an enum, type not
    // found, hidden by visibility, namespace not imported, or subsystem not used.
    @RuString("Имя \"{0}\" использует пространство имён и является именем типа, но он не является перечислением, которое ожидается в этой позиции")
    fun not_enum_type_name(name: LongName): String

    @RuString("Поле \"{0}\" не найдено, возможно имелся ввиду тип \"{1}\", но он не является перечислением, которое ожидается в этой позиции")
    fun field_is_not_found_not_enum_type_name(field: ShortName, name: LongName): String

    @RuString("Имя \"{0}\" использует пространство имён и является именем типа, но тип с таким именем не найден")
    fun type_is_not_found(name: LongName): String

    @RuString("Поле \"{0}\" не найдено, возможно имелся ввиду тип \"{1}\", но тип с таким именем не найден")
    fun field_is_not_found_type_is_not_found(field: ShortName, name: LongName): String

    @RuString("Тип \"{0}\" не виден из-за модификатора видимости {1}")
    fun type_is_invisible_in_scope(name: LongName, scope: String): String

    @RuString("Таблица \"{0}\" не видна из-за модификатора видимости {1}")
    fun table_is_invisible_in_scope(name: LongName, scope: String): String

    // Three placeholders: the missing field, the type it may have meant, and the visibility
    // modifier text that hides that type.
    @RuString("Поле \"{0}\" не найдено, возможно имелся ввиду тип \"{1}\", который не виден из-за модификатора видимости {2}")
    fun field_is_not_found_enum_type_is_invisible_in_scope(field: ShortName, name: LongName, scope: String): String

    @RuString("Пространство имен \"{0}\" не импортировано")
    fun namespace_is_not_imported(name: String): String

    @RuString("Таблица \"{0}\" находится в пространстве имен \"{1}\", которое не импортировано")
    fun table_namespace_is_not_imported(tableName: LongName, name: String): String

    @RuString("Поле \"{0}\" не найдено, возможно имелся ввиду тип  \"{1}\", но его пространство имен \"{2}\" не импортировано")
    fun field_is_not_found_namespace_is_not_imported(field: ShortName, type: LongName, name: String): String

    @RuString("Подсистема \"{0}\" не указана в качестве используемой")
    fun subsystem_is_not_used(name: String): String

    // The placeholders are reversed against the parameter order: the subsystem (second argument)
    // is printed first and the table name (first argument) second.
    @RuString("Подсистема \"{1}\" таблицы \"{0}\"  не указана в качестве используемой")
    fun table_subsystem_is_not_used(tableName: LongName, name: String): String

    @RuString("Поле \"{0}\" не найдено, возможно имелся ввиду тип  \"{1}\", но его подсистема \"{2}\" не указана в качестве используемой")
    fun field_is_not_found_subsystem_is_not_used(field: ShortName, type: LongName, name: String): String

    @RuString("Использование кортежей не поддерживается.")
    fun tuples_not_supported(): String

    // names is a single String, so the caller joins the fields that form the cycle into one
    // readable chain.
    @RuString("Обнаружено зацикливание в выражениях полей: {0}.")
    fun cycle_in_expression_field(names: String): String

    @RuString("Объектная таблица, образующая тип ссылки \"{0}\" не найдена.")
    fun object_table_forming_reference_type_not_found(name: LongName): String

    @RuString("Выражение для поля \"{0}\" фактически содержит типы не указанные в типе поля: {1}.")
    fun expression_field_contains_not_declared_types(fieldPresentation: String, types: String): String

    @RuString("В псевдонимах не допускается указание пространств имен: \"{0}\".")
    fun namespaces_not_allowed_in_aliases(name: String): String

    // Four placeholders, all Strings. They are the field's presentation, the type, the actual
    // qualifier and the declared qualifier, in that order. Both qualifiers are preformatted by the
    // caller.
    @RuString("Для поля \"{0}\" фактический квалификатор типа \"{1}\"({2}) не перекрывается указанным в поле ({3}).")
    fun expression_field_type_qualifier_not_included_in_declared(fieldPresentation: String, type: String, actualQualifier: String, declaredQualifier: String): String

    @RuString("Сравнение кортежей с другими типами не поддерживается.")
    fun tuple_compare_with_other_types_not_supported(): String

    @RuString("Значение перечисления \"{0}\" с именем \"{1}\" не найдено.")
    fun enum_item_not_found(enumName: LongName, itemName: String): String

    // {1} (item name) appears before {0} (enum name), and {2} lists the candidates. The enum is a
    // LongName while the item and the candidates are plain Strings.
    @RuString("Неоднозначное имя \"{1}\" значения перечисления \"{0}\", возомжные варианты \"{2}\".")
    fun ambiguous_enum_item_name(enumName: LongName, itemName: String, candidates: String): String

    @RuString("Различается количество выбираемых полей в разных частях объединения.")
    fun select_fields_count_differ_in_different_union_parts(): String

    @RuString("Функция \"{0}\" не поддерживается.")
    fun unsupported_function(name: String): String

    @RuString("Функция \"{0}\" не поддерживается для типа \"{1}\".")
    fun unsupported_function_for_type(name: String, type: String): String

    @RuString("Не найдено отображение таблицы \"{0}\" на таблицу базы данных.")
    fun view_mapping_not_found(name: LongName): String

    @RuString("Не найдено отображение поля \"{0}\" на поля базы данных.")
    fun field_mapping_not_found(name: String): String

    @RuString("Не найдено отображение поля \"{0}\" на поле базы данных для сущности \"{1}\".")
    fun field_mapping_not_found_for_essence(name: String, essence: String): String

    // Per the text, only object tables may appear on the right-hand side of a Ref expression. The
    // offending table's LongName is shown.
    @RuString("В правой части выражения Ссылка могут использоваться только объектные таблицы \"{0}\".")
    fun only_object_views_can_be_used_in_refs_expression(name: LongName): String

    @RuString("Не поддерживается работа со множественными реквизитами \"{0}\".")
    fun multiple_fields_not_supported(name: String): String

    @RuString("Не поддерживается приведение к неограниченному типу.")
    fun cast_to_unlimited_not_supported(): String

    @RuString("Не поддерживается приведение к Null.")
    fun cast_to_null_not_supported(): String

    // targetType is the requested LongName. operandTypes is the caller's String of the types the
    // operand actually has.
    @RuString("Не поддерживается приведение к типам \"{0}\", не содержащимся в исходном составе типов {1}.")
    fun cast_to_other_type_not_supported(targetType: LongName, operandTypes: String): String

    @RuString("В качестве целевой таблицы оператора Вставить должна использоваться (не виртуальная) таблица \"{0}\".")
    fun insert_target_view_should_be_table(name: LongName): String

    @RuString("В качестве целевой таблицы оператора Изменить должна использоваться (не виртуальная) таблица \"{0}\".")
    fun update_target_view_should_be_table(name: LongName): String

    // The update and delete versions state the same requirement: when joins are present, the
    // target table needs key fields. Each one names the table.
    @RuString("В качестве целевой таблицы оператора Изменить должна использоваться таблица с ключевыми полями, если есть соединения \"{0}\".")
    fun update_target_view_need_key_fields_to_use_joins(name: LongName): String

    @RuString("В качестве целевой таблицы оператора Удалить должна использоваться (не виртуальная) таблица \"{0}\".")
    fun delete_target_view_should_be_table(name: LongName): String

    @RuString("В качестве целевой таблицы оператора Удалить должна использоваться таблица с ключевыми полями, если есть соединения \"{0}\".")
    fun delete_target_view_need_key_fields_to_use_joins(name: LongName): String

    @RuString("В запросе нет колонки с номером {0}.")
    fun select_doesnt_contain_column_with_number(number: Int): String

    // Column numbers start at 1. Callers use this message for numbers below 1, and
    // select_doesnt_contain_column_with_number for numbers past the last column.
    @RuString("Некорректный номер колонки {0}. Нумерация колонок начинается с 1.")
    fun invalid_column_number(number: Int): String

    // maxLength is an Int limit on the total length of a numeric literal, shown in {0}.
    @RuString("Слишком длинное число. Поддерживаются числа общее длиной не более {0}.")
    fun too_long_number(maxLength: Int): String

    // The value and the bound are Strings, so the caller formats them. This also lets numbers
    // outside Int range be shown exactly. The companion too_big_value_of_type has the same shape.
    @RuString("Слишком маленькое значение {0} для типа {1}. Минимальное поддерживаемое значение: {2}.")
    fun too_small_value_of_type(value: String, typeName: LongName, minValue: String): String

    @RuString("Слишком большое значение {0} для типа {1}. Максимальное поддерживаемое значение: {2}.")
    fun too_big_value_of_type(value: String, typeName: LongName, maxValue: String): String

    @RuString("Невыполнимые условия для выражния.")
    fun unsatisfiable_expression_conditions(): String

    @RuString("Неожиданное количество колонок в запросе. Ожидается {0}.")
    fun unexpected_columns_count(expectedCount: Int): String

    // prefix is placed directly in front of the word for "Type" with no separator. The caller must
    // include any trailing space or punctuation. An empty prefix gives a message that starts with
    // that word.
    @RuString("{0}Тип \"{1}\" не может использоваться в запросах.")
    fun type_can_not_be_used_in_queries(prefix: String, typeName: String): String

    @RuString("Для типа \"{0}\" требуется указание квалификатора.")
    fun type_requires_qualifier(typeName: LongName): String

    @RuString("Для типа \"{0}\" не поддерживается указание квалификатора.")
    fun type_doesnt_support_qualifier(typeName: LongName): String

    @RuString("Не уникальный тип \"{0}\" в составе типов поля.")
    fun not_unique_type_in_field_types(name: LongName): String

    @RuString("Не уникальное имя поля \"{0}\".")
    fun not_unique_field_name(name: String): String

    @RuString("Не уникальное поле \"{0}\" в индексе.")
    fun not_unique_field_in_index(name: String): String

    // current and maximum are Ints in parentheses. For a 20-field index with a limit of 16, the
    // text shows 20 and 16. incorrect_index_size follows the same pattern for size.
    @RuString("Количество полей в индексе ({0}) превышает допустимое ({1}).")
    fun incorrect_index_columns_quantity(current: Int, maximum: Int): String

    @RuString("Размер индекса ({0}) превышает допустимый ({1}).")
    fun incorrect_index_size(current: Int, maximum: Int): String

    @RuString("Поле \"{0}\" с типом \"{1}\" не может быть добавлено в индекс.")
    fun index_has_field_with_unsupported_type(field: String, type: LongName): String

    // These three messages share one scope rule. Drop, truncate and create index on a temp table
    // must run in the temp-table scope that created it.
    @RuString("Выполнение оператора Уничтожить для временных таблиц поддерживается только из области видимости временных таблиц в которой они созданы.")
    fun temp_table_drop_allowed_only_in_scope_it_belongs_to(): String

    @RuString("Выполнение оператора Обрезать для временных таблиц поддерживается только из области видимости временных таблиц в которой они созданы.")
    fun temp_table_truncate_allowed_only_in_scope_it_belongs_to(): String

    @RuString("Выполнение оператора Создать Индекс для временных таблиц поддерживается только из области видимости временных таблиц в которой они созданы.")
    fun create_index_for_temp_table_allowed_only_in_scope_it_belongs_to(): String

    @RuString("Поддерживается не более одного поля АвтоНомерЗаписи \"{0}\".")
    fun only_single_identity_field_supported(fieldName: String): String

    @RuString("Не поддерживается использование агрегатных функций в выражениях полей \"{0}\".")
    fun aggregate_functions_not_supported_in_field_expression(name: String): String

    @RuString("В выражениях полей, имена полей должны указываться без псевдонима таблицы \"{0}\".")
    fun fields_in_field_expressions_should_be_without_table_alias(fieldWithAlias: String): String

    @RuString("Не поддерживается использование параметров в выражениях полей \"{0}\".")
    fun parameters_not_supported_in_field_expression(name: ShortName): String

    @RuString("Не поддерживается использование полей {0} в выражениях по умолчанию полей \"{1}\".")
    fun identity_fields_not_supported_in_field_default_expression(identityTerm: String, name: String): String

    // The four auto-number function messages each take identityTerm, so the function's name comes
    // from the caller. Together they give the rules: use it only in the select list, only in
    // temp-table creation, never with unions, and at most once per query.
    @RuString("Функция {0} может использоваться только непосредственно в списке выборки.")
    fun record_auto_number_function_can_be_used_only_in_select_list(identityTerm: String): String

    @RuString("Функция {0} может использоваться только в запросах создания временных таблиц.")
    fun record_auto_number_function_can_be_used_only_in_temp_table_creation_queries(identityTerm: String): String

    @RuString("Функция {0} не может использоваться в содержащих объединения.")
    fun record_auto_number_function_can_not_be_used_in_queries_with_unions(identityTerm: String): String

    @RuString("Функция {0} может использоваться в запросе не более одного раза.")
    fun record_auto_number_function_can_be_used_at_most_once(identityTerm: String): String

    // likeTerm names the pattern operator in the text. The next three messages cover pattern
    // syntax: a missing character after the escape, an unclosed "[", and an empty "[]".
    @RuString("Шаблон для {0} не может быть пустым.")
    fun like_pattern_can_not_be_empty(likeTerm: String): String

    @RuString("После {0} символа ожидается ещё как минимум один символ.")
    fun at_least_one_character_required_after_escape_character(escapeTerm: String): String

    @RuString("Незакрытая \"[\" (квадратная скобка) в шаблоне {0}.")
    fun not_closed_bracket_in_like_pattern(likeTerm: String): String

    @RuString("Пустые \"[]\" (квадратные скобки) в шаблоне {0} не допускаются.")
    fun empty_bracket_in_like_pattern_not_allowed(likeTerm: String): String

    // The Kotlin literal "\\-" prints as a backslash followed by a hyphen, which is the text's
    // example of escaping "-". Per the text, a "-" placed first is also taken literally, because
    // ranges are not supported.
    @RuString("Диапазоны символов в шаблоне {0} не поддерживаются.\nДля использования символа \"-\" не в качестве специального предварите его спецсимволом или сделайте первым.\nНапример, для спецсимвола по умолчанию, \\-.")
    fun ranges_not_supported_in_like_pattern(likeTerm: String): String

    @RuString("Недостаточно прав доступа")
    fun access_denied(): String

    @RuString("Ошибка прав языка запросов")
    fun access_denied_error(): String

    @RuString("Использование параметров непосредственно в качестве элементов списков упорядочивания и индексирования не поддерживается.")
    fun parameters_use_as_immediate_order_and_index_items_not_supported(): String

    // Returns a bare phrase with no placeholders and no closing period, unlike most entries here.
    @RuString("Один или больше")
    fun one_or_more(): String

    @RuString("В качестве значения {0} не допускается использовать параметры.")
    fun no_parameters_allowed(property: String): String

    @RuString("В качестве значения параметры {0} ожидается ОписаниеИсточникаДанных или Коллекция.")
    fun data_source_description_or_collection_expected(parameterName: String): String

    @RuString("Внешняя функция {0} используется вне внешнего подзапроса")
    fun invalid_external_function_use(funcName: String): String

    @RuString("Произошла ошибка при выполнении операции преобразования даты и времени")
    fun datetime_operation_error_occurred(): String

    @RuString("Произошла ошибка при выполнении операции преобразования для часового пояса \"{0}\"")
    fun timezone_operation_error_occurred(zoneId: String): String

    @RuString("Часовой пояс \"{0}\" не найден")
    fun timezone_not_found_error(zoneId: String): String

    // Both arguments are Ints, but the template wraps them in quotes. A caller passing 5 and 3
    // gets quoted "5" and "3" in the text.
    @RuString("Слишком много значений параметров виртуальной таблицы \"{0}\", ожидается \"{1}\"")
    fun too_much_virtual_table_parameter_values(count: Int, expected: Int): String

    @RuString("Не поддерживается выборка всех полей из таблиц с неопределенным составом полей \"{0}\"")
    fun select_all_from_unstable_tables_not_supported(tableName: String): String

    @RuString("При использовании виртуальной таблица во внешнем соединении допускаются только константные значения параметра \"{0}\"")
    fun only_const_parameters_allowed_with_full_join(parameter: String): String

    // Per the text, a parameter value that depends on fields may not have a compound type.
    @RuString("Не допускается использование составного типа в параметре, если значение параметра зависит от полей.")
    fun compound_type_not_allowed_in_volatile_parameter(): String

    @RuString("Не допускается добавление выражения с временным типом в таблицу \"{0}\"")
    fun attempt_to_insert_transient_type_expression_in_persistent_table(name: LongName): String

    @RuString("В имени не допускается использовать пространство имен \"{0}\"")
    fun namespace_not_allowed_here(name: String): String

    // Covers ordering comparisons between values of different types. The next message extends the
    // restriction to compound types and adds Between to the listed operators.
    @RuString("Операторы >, >=, <, <= не поддерживаются для выражений, имеющих разный тип.")
    fun compare_different_value_types_not_supported(): String

    @RuString("Операторы >, >=, <, <=, Между не поддерживаются для выражений, имеющих составной тип.")
    fun compare_compound_types_not_supported(): String

    // The _pos variant puts the position {1} before the message {0}. The plain variant takes only
    // the message. data_size_error_pos and data_size_error follow the same pairing.
    @RuString("Нарушено ограничение {1}: {0}.")
    fun assertion_error_pos(message: String, pos: String): String

    @RuString("Нарушено ограничение: {0}.")
    fun assertion_error(message: String): String

    @RuString("Превышен размер данных {1}: {0}.")
    fun data_size_error_pos(message: String, pos: String): String

    @RuString("Превышен размер данных: {0}.")
    fun data_size_error(message: String): String

    // viewName and fieldName are joined by a dot in the text, as in "Table.Field". size is an Int,
    // unlike the two following methods, which take the limit as a String.
    @RuString("Размер поля {1}.{2} ограничен {0}")
    fun expected_data_size(size: Int, viewName: String, fieldName: String): String

    @RuString("Размер строки поля {1}.{2} не может быть больше {0}")
    fun field_string_length_is_too_big(maxLength: String, tableName: String, fieldName: String): String

    @RuString("Количество байт поля {1}.{2} не может быть больше {0}")
    fun field_byte_size_is_too_big(maxLength: String, tableName: String, fieldName: String): String

    // Per the text, parameters may only be used with virtual tables. The message takes no
    // arguments, so it does not name the table.
    @RuString("Параметры можно использовать только с виртуальными таблицами.")
    fun parameters_should_be_used_only_with_virtual_tables(): String

}

/**
 * A top-level value, so it is created once, when this file's class is initialized, and is then
 * shared by every caller in the module. Code reaches any text as messages.method(args) rather than
 * creating its own instance.
 */
internal val messages: IMessageList = LocalizableFactory.create(IMessageList::class.java)
