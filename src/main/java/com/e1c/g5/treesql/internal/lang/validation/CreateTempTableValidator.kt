/*
 * Rejects invalid temporary-table definitions by throwing TreeSqlValidationException at the first
 * problem found. The checks run in a fixed order: unique field names, at most one identity field,
 * unique types per regular field, then checks on default-value and computed-field expressions.
 * Those last checks build a map from each field name to the field references in its expression,
 * which both the unknown-field check and CircularDependencyChecker read. Name uniqueness must be
 * checked first, because duplicates would otherwise collapse into one map entry.
 */
package com.e1c.g5.treesql.internal.lang.validation

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.misc.TreeSqlValidationException
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.value.FieldExpression
import com.e1c.g5.treesql.ast.nodeSequence
import com.e1c.g5.treesql.ast.statements.CreateTempTableStatement
import com.e1c.g5.treesql.ast.statements.supplementary.ExpressionFieldDescription
import com.e1c.g5.treesql.ast.statements.supplementary.IFieldDescription
import com.e1c.g5.treesql.ast.statements.supplementary.IdentityFieldDescription
import com.e1c.g5.treesql.ast.statements.supplementary.RegularFieldDescription
import com.e1c.g5.treesql.internal.lang.messages
import com.e1c.g5.treesql.text.QueryStringBuilder
import com.e1c.g5.treesql.text.TextGenerator
import com.e1c.g5.treesql.text.getNodeText
import com.e1c.g5rt.utils.common.LangAlias

class CreateTempTableValidator(
    private val textGeneratorFactory: (QueryStringBuilder) -> TextGenerator,
    private val langAlias: LangAlias,
) {

    // @throws TreeSqlValidationException
    fun validate(node: CreateTempTableStatement) {
        // Groups keep first-seen order, so for fields a, b, a the error points at the second a.
        node.fields
            .groupBy { it.name }
            .entries
            .find { it.value.size > 1 }
            ?.also { (field, occurrences) ->
                throw TreeSqlValidationException(
                    position = occurrences[1].position,
                    message = messages.not_unique_field_name(field.namePlain),
                )
            }

        // Dropping the first identity field means the error lands on the second one, if there is
        // one.
        node.fields
            .asSequence()
            .filterIsInstance<IdentityFieldDescription>()
            .drop(1)
            .firstOrNull()
            ?.also { field ->
                throw TreeSqlValidationException(
                    position = field.position,
                    message = messages.only_single_identity_field_supported(field.name.namePlain),
                )
            }

        checkFields(node.fields)
    }

    private fun checkFields(fields: List<IFieldDescription>) {
        fields.forEach { field ->
            if (field is RegularFieldDescription) {
                // The error points at the repeated type, e.g. types Number, String, Number fail at
                // the second Number.
                field.typeDescriptions
                    .groupBy { it.type }
                    .entries
                    .find { it.value.size > 1 }
                    ?.also { (type, occurrences) ->
                        throw TreeSqlValidationException(
                            position = occurrences[1].position,
                            message = messages.not_unique_type_in_field_types(type.getName(langAlias)),
                        )
                    }
            }
        }

        checkFieldExpressions(fields)
    }

    private fun checkFieldExpressions(fields: List<IFieldDescription>) {
        // Identity fields, and regular fields without a default value, get an empty dependency
        // list.
        val fieldDependencies = fields.associate { field ->
            val dependencies = getFieldExpression(field)?.nodeSequence().orEmpty()
                .filterIsInstance<FieldExpression>()
                .toList()
            field.name to FieldInfo(field, dependencies)
        }
        fieldDependencies.values.forEach { fieldInfo ->
            fieldInfo.dependencies.forEach { dependency ->
                if (dependency.field !in fieldDependencies) {
                    throw TreeSqlValidationException(
                        position = dependency.position,
                        message = messages.field_not_found(dependency.field.namePlain),
                    )
                }
            }

            // A fresh walk starts from each field in declaration order, so a cycle is reported at
            // the first field whose walk reaches one, e.g. c referring to a in a cycle a, b is
            // reported at c.
            CircularDependencyChecker(fieldDependencies, fieldInfo).check()

            getFieldExpression(fieldInfo.field)?.nodeSequence().orEmpty()
                .forEach { node ->
                    if (node is IExpression && node is FieldExpression && node.tableAlias != null) {
                        throw TreeSqlValidationException(
                            position = fieldInfo.field.position,
                            message = messages.fields_in_field_expressions_should_be_without_table_alias(
                                node.getNodeText(textGeneratorFactory, langAlias)
                            ),
                        )
                    }
                }
        }
    }

    private fun getFieldExpression(field: IFieldDescription): IExpression? {
        return when (field) {
            is RegularFieldDescription -> field.defaultValue
            is ExpressionFieldDescription -> field.expression
            else -> null
        }
    }

    private class FieldInfo(
        val field: IFieldDescription,
        val dependencies: List<FieldExpression>,
    )

    /**
     * Holds the path of a walk in progress, so each root field needs its own instance.
     */
    private class CircularDependencyChecker(
        private val fieldDependencies: Map<ShortName, FieldInfo>,
        private val rootField: FieldInfo,
    ) {

        /**
         * The path is kept as an ordered list so the cycle can be printed in order.
         */
        private val currentFields = mutableListOf<ShortName>()

        fun check() {
            checkInt(rootField.field.name)
        }

        // Depth-first walk over field dependencies; fails when a field is reached again on the current path
        private fun checkInt(dependency: ShortName) {
            if (dependency in currentFields) {
                // Appending the repeated name closes the loop in the message: a path a, b gives
                // "a" -> "b" -> "a", and a self-reference gives "a" -> "a".
                currentFields.add(dependency)
                throw TreeSqlValidationException(
                    position = rootField.field.position,
                    message = messages.cycle_in_expression_field(
                        names = currentFields.joinToString(separator = " -> ") {
                            "\"${it.namePlain}\""
                        },
                    ),
                )
            }
            currentFields.add(dependency)

            // Unknown names have no map entry and end the walk here, since the walk can reach
            // fields whose references have not yet been checked.
            val dependencies = fieldDependencies[dependency]?.dependencies.orEmpty()
            dependencies.forEach { checkInt(it.field) }

            // Popping on return means two branches can share a dependency without it counting as a
            // cycle, e.g. a referencing b and c that both reference d.
            currentFields.removeAt(currentFields.lastIndex)
        }
    }
}
