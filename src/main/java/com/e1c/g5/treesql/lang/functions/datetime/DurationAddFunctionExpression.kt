package com.e1c.g5.treesql.lang.functions.datetime

import com.e1c.g5.treesql.ast.IQueryNodeDescription
import com.e1c.g5.treesql.ast.IQueryNodeDescriptionProvider
import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.ast.expressions.FunctionExpressionDescriptionBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.IFunctionExpressionDescription
import com.e1c.g5.treesql.ast.expressions.value.DurationPart
import com.e1c.g5.treesql.internal.lang.functions.SpecificFunctionExpressionBase

/**
 * Основной класс выражения функции, добавляющей значение в дату типа [PrimitiveTypeNature.Duration].
 */
class DurationAddFunctionExpression : SpecificFunctionExpressionBase {

    private constructor(description: DurationAddFunctionDescription) : super(description)

    /**
     * The cast holds because every constructor takes a DurationAddFunctionDescription.
     */
    override val definition: DurationAddFunction get() = (description as DurationAddFunctionDescription).definition

    /**
     * getValue never fails here, because the map has an entry for every DurationPart.
     */
    constructor(
        part: DurationPart,
        operand: IExpression,
        amount: IExpression
    ) : this(DESCRIPTION_BY_PART.getValue(part), mutableListOf(operand, amount))

    /**
     * The cast fails for descriptions that were not created by this class, for example ones from
     * descriptionOf of another function.
     */
    constructor(
        description: IFunctionExpressionDescription,
        operand: IExpression,
        amount: IExpression
    ) : this(description as DurationAddFunctionDescription, mutableListOf(operand, amount))

    /**
     * The operand and amount order fixes indices 0 and 1 used by the properties.
     */
    private constructor(description: DurationAddFunctionDescription, parameters: MutableList<IExpression>) : this(description) {
        super.init(definition.name, parameters)
    }

    /**
     * Выражение, дату, к которой добавляется значение.
     */
    var operand: IExpression
        get() = parameters[0]
        set(value) {
            parameters[0] = value
        }

    /**
     * Выражение, значение, которое добавляется к дате.
     */
    var amount: IExpression
        get() = parameters[1]
        set(value) {
            parameters[1] = value
        }

    /**
     * Описание функций, которые добавляют значение в дату типа [PrimitiveTypeNature.Duration].
     *
     * @property [definition] Описание функции.
     */
    private class DurationAddFunctionDescription(
        val definition: DurationAddFunction
    ) : FunctionExpressionDescriptionBase() {

        /**
         * Returns a blank node that shares this description, so definition still resolves the
         * part.
         */
        override fun createBlank(): FunctionExpression {
            return DurationAddFunctionExpression(this)
        }
    }

    companion object: IQueryNodeDescriptionProvider {

        /**
         * One function and one description per DurationPart, built once, so every node of a given
         * part shares the same definition instance.
         */
        private val DESCRIPTION_BY_PART = DurationPart.values()
            .map { it to DurationAddFunctionDescription(DurationAddFunction(it)) }
            .toMap()

        /**
         * Базовые реализации функций, добавляющих значения в дату типа [PrimitiveTypeNature.Duration].
         */
        val definitions: List<DurationAddFunction> get() = DESCRIPTION_BY_PART.map { it.value.definition }.toList()

        /**
         * Получить описание функции, которая добавляет значение части даты.
         * @param [part] Часть даты, к которой добавляется значение.
         * @return Найденное описание.
         */
        fun descriptionOf(part: DurationPart): IFunctionExpressionDescription {
            // Throws NoSuchElementException only if a part has no entry, which cannot happen since
            // every value of DurationPart is mapped.
            return DESCRIPTION_BY_PART.getValue(part)
        }

        /**
         * Exposes every per-part description so that the node descriptions can be registered
         * together.
         */
        override val descriptions: Collection<IQueryNodeDescription> get() = DESCRIPTION_BY_PART.values
    }
}
