/*
 * Deduces the allowable types of each named query parameter by walking an AST once and merging
 * type hints from every place a parameter occurs. deduceParameterTypes drives a node iterator that
 * carries a PropertyListener, so that for each ParameterExpression the property holding it, and
 * that property's owner, are known. Types are gathered from the property's metadata and from the
 * parent node (an expression, an INSERT value, an UPDATE assignment or a virtual table argument),
 * with the type calculator, function registry and view provider supplying operand, signature and
 * field types. Results build up in one map on the instance that each call clears and returns.
 */
package com.e1c.g5.treesql

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMap
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeNature
import com.e1c.g5.datalayer.typemirrors.TypeMirror
import com.e1c.g5.datalayer.typemirrors.g5.TypeDomainUtils
import com.e1c.g5.datalayer.typemirrors.spi.ITypeMirrorRegistry
import com.e1c.g5.datalayer.views.IViewProvider
import com.e1c.g5.datalayer.views.IVirtualView
import com.e1c.g5.treesql.ast.DynamicPropertyMetadata
import com.e1c.g5.treesql.ast.ExpressionPropertyMetadata
import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.IQueryNodeProperty
import com.e1c.g5.treesql.ast.PredicatePropertyMetadata
import com.e1c.g5.treesql.ast.PropertyKind
import com.e1c.g5.treesql.ast.ValuePropertyMetadata
import com.e1c.g5.treesql.ast.expressions.ArithmeticExpression
import com.e1c.g5.treesql.ast.expressions.CaseExpression
import com.e1c.g5.treesql.ast.expressions.CastExpression
import com.e1c.g5.treesql.ast.expressions.CompareExpression
import com.e1c.g5.treesql.ast.expressions.ConcatenationExpression
import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.IsDistinctFromExpression
import com.e1c.g5.treesql.ast.expressions.StructureExpression
import com.e1c.g5.treesql.ast.expressions.aggregate.UnaryAggregateExpression
import com.e1c.g5.treesql.ast.expressions.aggregate.UnaryAggregateFunction
import com.e1c.g5.treesql.ast.expressions.check.InListExpression
import com.e1c.g5.treesql.ast.expressions.check.LikeExpression
import com.e1c.g5.treesql.ast.expressions.logical.LogicalMultiExpression
import com.e1c.g5.treesql.ast.expressions.logical.LogicalNotExpression
import com.e1c.g5.treesql.ast.expressions.value.ParameterExpression
import com.e1c.g5.treesql.ast.statements.ExpressionInsertValue
import com.e1c.g5.treesql.ast.statements.InsertValuesStatement
import com.e1c.g5.treesql.ast.statements.SetExpressionsFieldValue
import com.e1c.g5.treesql.ast.statements.UpdateStatement
import com.e1c.g5.treesql.ast.statements.supplementary.VirtualTableParameter
import com.e1c.g5.treesql.astprocessing.PropertyListener
import com.e1c.g5.treesql.astprocessing.PropertyListener.PropertyAndOwner
import com.e1c.g5.treesql.astprocessing.nodeIterator
import com.e1c.g5.treesql.internal.lang.FunctionSignatureMatcher
import com.e1c.g5.treesql.internal.lang.functions.IFunctionRegistry
import com.e1c.g5.treesql.internal.lang.transformation.compound.ITypeSystemContext
import com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation.ITypeCalculator
import com.e1c.g5.treesql.internal.lang.validation.getTargetTable
import com.e1c.g5.treesql.lang.transformation.context.findFunction
import com.e1c.g5rt.types.IG5Type
import com.e1c.g5rt.types.utils.INamespaceContext
import com.e1c.g5rt.utils.common.LangAlias

/**
 * Used to deduce types of parameters present in the AST (and, therefore, query). Computes
 * allowable types for each parameter. The [unknown][PrimitiveTypeMap.unknown] type is removed
 * from the deduced types.
 *
 * Parameters are deduced based on the following information (in parenthesis - deducing algorithm):
 *   * types of expressions the parameter is contained in ([deduceTypeFromParentExpression])
 *   * types of properties the parameter is used as value of ([deduceTypeFromMetadata])
 *   * types of fields the parameter is inserted into or assigned to ([deduceTypeFromInsertValue],
 *     [deduceTypeFromSetValue])
 *   * declared types of virtual table parameters ([deduceTypeFromVirtualTableParameter])
 */
class ParameterTypeDeducer(
    private val langAlias: LangAlias,
    private val namespaceContext: INamespaceContext,
    private val functionRegistry: IFunctionRegistry,
    private val viewProvider: IViewProvider,
    private val typeCalculator: ITypeCalculator,
    private val typeSystemContext: ITypeSystemContext
) {
    /**
     * Passed to the node iterator as a listener; currentProperty and currentPropertyAndOwner read
     * it, so they are meaningful only while a traversal is running.
     */
    private val propertyListener = PropertyListener()
    /**
     * Result state shared across one deduceParameterTypes run, keyed by parameter name, so
     * repeated occurrences of the same name merge into one entry.
     */
    private val parameterTypes = mutableMapOf<ShortName, DeducedTypes<MutableSet<TypeMirror>>>()

    /**
     * Read from the context on every access rather than cached, so the map in use is whatever the
     * context holds at that moment.
     */
    private val typeMap: PrimitiveTypeMap get() = typeSystemContext.typeMap
    private val typeMirrorRegistry: ITypeMirrorRegistry<IG5Type> get() = typeSystemContext.typeMirrorRegistry

    /**
     * The property the iterator last entered and the node owning it; dynamic metadata needs the
     * owner to resolve.
     */
    private val currentPropertyAndOwner: PropertyAndOwner
        get() = propertyListener.currentProperty

    private val currentProperty: IQueryNodeProperty
        get() = currentPropertyAndOwner.property

    /**
     * @return map of types for each parameter present in the [startNode]
     */
    fun deduceParameterTypes(startNode: IQueryNode): Map<ShortName, DeducedTypes<Set<TypeMirror>>> {
        // The map is the instance field and is returned directly, so a result from an earlier call
        // is emptied and refilled by the next call.
        parameterTypes.clear()

        // propagates the list flag of the deduced types and returns the types
        fun updateTypes(
            currentTypes: DeducedTypes<MutableSet<TypeMirror>>,
            deduced: DeducedTypes<Set<TypeMirror>>
        ): Set<TypeMirror> {
            // The flag only goes from false to true here; a scalar use never resets it.
            if (deduced.isList) {
                currentTypes.isList = true
            }
            return deduced.types
        }

        //while traversing we'll track current property and its owner to determine context
        //in which node is used
        for (node in startNode.nodeIterator(listeners = listOf(propertyListener))) {
            if (node !is ParameterExpression) continue
            // A derivative parameter fails the check with IllegalStateException and aborts the
            // whole deduction.
            check(!node.derivative) { "Derivative parameter encountered while deducing parameter types" }

            val parameterName = node.name
            // The entry is created before any hint is found, so a parameter that gets no types
            // still appears in the result with an empty set.
            val currentTypes = parameterTypes.getOrPut(parameterName) { DeducedTypes(mutableSetOf()) }

            //we have to track current property and its metadata in order to determine context in which
            //parameter is used
            val property = currentProperty
            val expressionMetadata = property.expressionMetadata
            if (expressionMetadata != null) {
                // Metadata hints come from the slot holding the parameter and are unioned with the
                // parent-based hints below; neither source replaces the other.
                currentTypes.types += deduceTypeFromMetadata(expressionMetadata)
            }

            val parent = node.parent
            // Only the list flag is carried over from the deduced types; once any occurrence is used as a
            // list (an IN list), the parameter stays a list even if other uses are scalar.
            currentTypes.types += when (parent) {
                is IExpression -> updateTypes(currentTypes, deduceTypeFromParentExpression(parent, node))
                is ExpressionInsertValue -> updateTypes(currentTypes, parent.deduceTypeFromInsertValue())
                is SetExpressionsFieldValue -> updateTypes(currentTypes, parent.deduceTypeFromSetValue())
                is VirtualTableParameter -> updateTypes(currentTypes, parent.deduceTypeFromVirtualTableParameter())
                else -> emptySet()
            }
        }

        // Removal happens once after all occurrences are merged, so unknown from any source is
        // dropped; e.g. {string, unknown} from one operand and {decimal} from another end as
        // {string, decimal}.
        parameterTypes.forEach { (_, deducedTypes) ->
            deducedTypes.types -= typeMap.unknown
        }

        return parameterTypes
    }

    /**
     * Converts the declared expectation of a property slot into type mirrors: predicates give
     * boolean, value slots map each type nature through the type map, and a value slot with null
     * natures gives an empty set.
     */
    private fun deduceTypeFromMetadata(metadata: ExpressionPropertyMetadata): Set<TypeMirror> {
        return when (metadata) {
            is PredicatePropertyMetadata -> setOf(typeMap.boolean)
            is ValuePropertyMetadata -> metadata.typeNatures?.asSequence()?.map { typeMap[it] }?.toSet() ?: emptySet()
            DynamicPropertyMetadata -> {
                // Dynamic metadata depends on the owning node, so it is resolved for the current
                // owner and the result is classified again recursively.
                deduceTypeFromMetadata(currentProperty.getDynamicExpressionMetadata(currentPropertyAndOwner.owner))
            }
        }
    }

    /**
     * Picks one rule per parent expression kind; any kind not listed adds no constraint.
     */
    private fun deduceTypeFromParentExpression(
        parent: IExpression,
        parameter: ParameterExpression
    ): DeducedTypes<Set<TypeMirror>> {
        return when (parent) {
            is ArithmeticExpression,
            is ConcatenationExpression,
            is IsDistinctFromExpression,
            is CompareExpression -> {
                // Operands of these expressions are expected to share a type, so the parameter
                // takes the union of all operand types, its own computed type included.
                DeducedTypes(types = parent.deduceTypeFromAllOperands())
            }
            is InListExpression -> DeducedTypes(types = parent.deduceTypeFromAllOperands(), isList = true)
            is CastExpression -> DeducedTypes(types = setOf(parent.type))
            is StructureExpression -> DeducedTypes(types = parent.deduceTypeFromStructure(parameter))
            is CaseExpression -> DeducedTypes(types = parent.deduceTypeFromCase(parameter))
            is LikeExpression -> DeducedTypes(setOf(typeMap.string))
            is LogicalMultiExpression,
            is LogicalNotExpression -> {
                DeducedTypes(setOf(typeMap.boolean))
            }
            is UnaryAggregateExpression -> DeducedTypes(parent.deduceTypeFromUnaryAggregate())
            is FunctionExpression -> DeducedTypes(parent.deduceTypeFromFunction(parameter))
            else -> DeducedTypes<Set<TypeMirror>>(emptySet())
        }
    }

    /**
     * Walks every property of the expression that carries expression metadata, single-node and
     * node-list alike, and unions the computed types of those holding expressions; properties of
     * other kinds are skipped.
     */
    private fun IExpression.deduceTypeFromAllOperands(): Set<TypeMirror> {
        val result = mutableSetOf<TypeMirror>()
        for (property in description.properties) {
            property.expressionMetadata ?: continue

            when (property.kind) {
                PropertyKind.Node -> {
                    val node = getValueNode(property)
                    result.addOperandType(node)
                }
                PropertyKind.Nodes -> {
                    val nodes = getValueNodes(property)
                    for (value in nodes) {
                        result.addOperandType(value)
                    }
                }
                else -> {}
            }
        }
        return result
    }

    /**
     * The parameter's position among the field values selects the structure field at the same
     * index; e.g. at index 1 of [a, p, c] it takes the type set of fields[1]. A parameter not
     * among the field values fails the check.
     */
    private fun StructureExpression.deduceTypeFromStructure(parameter: ParameterExpression): Set<TypeMirror> {
        val parameterIndex = fieldValues.indexOf(parameter)
        check(parameterIndex >= 0)
        return structureType.fields[parameterIndex].typeDomain.typeSet
    }

    private fun CaseExpression.deduceTypeFromCase(parameter: ParameterExpression): Set<TypeMirror> {
        // A parameter is expected as the checked operand or the ELSE value of CASE. The checked
        // operand is compared with the WHEN values, so its types come from them; the ELSE value
        // takes its types from the result branches.
        check(check === parameter || elseValue === parameter)
        // If the parameter is both the checked operand and the ELSE value, it is treated as the
        // checked operand.
        val compared = check === parameter

        val result = mutableSetOf<TypeMirror>()
        // In the ELSE case the ELSE expression's own computed type is included besides the THEN
        // result types.
        elseValue?.takeIf { !compared }?.let { result.addAll(typeCalculator.getExpressionType(typeSystemContext, it).typeSet) }
        alternatives.forEach { (whenValue, value) ->
            result.addAll(typeCalculator.getExpressionType(typeSystemContext, if (compared) whenValue else value).typeSet)
        }
        return result
    }

    private fun UnaryAggregateExpression.deduceTypeFromUnaryAggregate(): Set<TypeMirror> {
        return when (function) {
            UnaryAggregateFunction.AVG, UnaryAggregateFunction.SUM -> {
                // Duration is offered beside decimal only when the type map has that nature
                // registered.
                if (typeMap.types.containsKey(PrimitiveTypeNature.Duration)) {
                    setOf(typeMap.decimal, typeMap.duration)
                } else {
                    setOf(typeMap.decimal)
                }
            }
            // COUNT accepts any type, and MIN and MAX any comparable type, so they impose no
            // constraint here.
            UnaryAggregateFunction.COUNT, UnaryAggregateFunction.MAX, UnaryAggregateFunction.MIN -> emptySet()
        }
    }

    private fun FunctionExpression.deduceTypeFromFunction(parameter: ParameterExpression): Set<TypeMirror> {
        // single() throws unless exactly one function matches the call, so ambiguous or unresolved
        // calls fail here.
        val function = functionRegistry.findFunction(namespaceContext, this).single()
        val signatureMatcher = FunctionSignatureMatcher(langAlias, typeMap, function, this)

        // The signature is chosen by argument count alone, and variable-count parameters are
        // expanded to one declaration per argument, so the expanded list is indexed by the
        // argument's position.
        val signature = signatureMatcher.findMatchingByParametersCountSignature()
        val expandedParameters = signatureMatcher.expandVariableCountParameters(signature, parameters.size)

        val parameterIndex = parameters.indexOf(parameter)
        check(parameterIndex >= 0)

        val parameterDeclaration = expandedParameters[parameterIndex]
        // A declaration with null type natures imposes no constraint.
        return parameterDeclaration.typeNatures?.asSequence()?.map { typeMap[it] }?.toSet() ?: emptySet()
    }

    private fun ExpressionInsertValue.deduceTypeFromInsertValue(): DeducedTypes<Set<TypeMirror>> {
        // An insert value whose parent is not an InsertValuesStatement fails with
        // IllegalStateException.
        val insert = parent as? InsertValuesStatement ?: error("Check failed.")

        // values and fields are read as parallel lists: the value's index selects the field name
        // it is inserted into.
        val index = insert.values.indexOf(this)
        check(index >= 0)

        val name = insert.fields[index]
        val view = viewProvider.getView(insert.name)
        val field = view.getField(name)

        // The field's declared type domain is translated through the mirror registry, so the
        // parameter gets exactly the field's types.
        return DeducedTypes(TypeDomainUtils.translateTypeDomain(typeMirrorRegistry, field.typeDomain).typeSet)
    }

    private fun SetExpressionsFieldValue.deduceTypeFromSetValue(): DeducedTypes<Set<TypeMirror>> {
        val update = parent as? UpdateStatement ?: error("Check failed.")
        val fromList = update.fromList

        // The alias is required here; a null alias throws NullPointerException.
        val alias = update.alias!!
        // The alias is resolved against the FROM list to find the table being updated, whose view
        // supplies the assigned field's type.
        val targetTable = getTargetTable(fromList, alias, update.position)

        val view = viewProvider.getView(targetTable.name)
        val field = view.getField(this.field)

        return DeducedTypes(TypeDomainUtils.translateTypeDomain(typeMirrorRegistry, field.typeDomain).typeSet)
    }

    private fun VirtualTableParameter.deduceTypeFromVirtualTableParameter(): DeducedTypes<Set<TypeMirror>> {
        // A virtual table argument with no declaration contributes nothing.
        val declaration = declaration ?: return DeducedTypes(emptySet())
        val types = when (declaration) {
            is IVirtualView.Parameter.Value -> {
                // Each declared runtime type is mapped to its type mirror through the registry.
                declaration.type.asSequence().map { typeMirrorRegistry.getTypeMirror(it) }.toSet()
            }
        }

        return DeducedTypes(types)
    }

    private fun MutableSet<TypeMirror>.addOperandType(node: IQueryNode?) {
        // Null and non-expression nodes are skipped, so empty or non-expression slots add nothing.
        if (node !is IExpression) return

        val operandTypeSet = typeCalculator.getExpressionType(typeSystemContext, node).typeSet
        addAll(operandTypeSet)
    }
}
