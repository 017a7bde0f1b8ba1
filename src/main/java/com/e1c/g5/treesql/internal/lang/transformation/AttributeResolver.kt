package com.e1c.g5.treesql.internal.lang.transformation

import com.e1c.g5.datalayer.mapping.typemapping.ITypesMapping
import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.misc.TreeSqlValidationException
import com.e1c.g5.datalayer.typemirrors.IReferenceTypeMirror
import com.e1c.g5.datalayer.typemirrors.StructuralTypeField
import com.e1c.g5.datalayer.typemirrors.StructuralTypeMirror
import com.e1c.g5.datalayer.typemirrors.TypeMirror
import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.datalayer.typemirrors.g5.TypeDomainUtils
import com.e1c.g5.datalayer.types.misc.ns.filterByNs
import com.e1c.g5.datalayer.views.IField
import com.e1c.g5.datalayer.views.IMultipleField
import com.e1c.g5.datalayer.views.IReferenceView
import com.e1c.g5.datalayer.views.IViewProvider
import com.e1c.g5.datalayer.views.getFullPresentation
import com.e1c.g5.treesql.IParameterCachingBoundContainer
import com.e1c.g5.treesql.ast.FakeNode
import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.expressions.AttributeExpression
import com.e1c.g5.treesql.ast.expressions.CaseExpression
import com.e1c.g5.treesql.ast.expressions.CastExpression
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.StructureFieldExpression
import com.e1c.g5.treesql.ast.expressions.check.RefsExpression
import com.e1c.g5.treesql.ast.expressions.value.ParameterExpression
import com.e1c.g5.treesql.ast.misc.IResolvableNode
import com.e1c.g5.treesql.ast.misc.deepCopy
import com.e1c.g5.treesql.ast.nodeSequence
import com.e1c.g5.treesql.ast.withPosition
import com.e1c.g5.treesql.ast.withoutParent
import com.e1c.g5.treesql.internal.lang.messages
import com.e1c.g5.treesql.internal.lang.schema.IFieldExpressionProvider
import com.e1c.g5.treesql.internal.lang.transformation.compound.ITypeSystemContext
import com.e1c.g5.treesql.internal.lang.transformation.context.ReferenceViewJoins
import com.e1c.g5.treesql.internal.lang.transformation.context.ScopeManager
import com.e1c.g5.treesql.internal.lang.transformation.context.TableAliasGenerator
import com.e1c.g5.treesql.internal.lang.transformation.context.ViewAccessContext
import com.e1c.g5.treesql.internal.lang.transformation.context.linking.FieldLinker
import com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation.ITypeCalculator
import com.e1c.g5.treesql.internal.lang.transformation.initialtransforms.ISmartCastGenerator
import com.e1c.g5.treesql.lang.execution.IAccessControl
import com.e1c.g5.treesql.lang.execution.TreeSqlAccessDeniedException
import com.e1c.g5.treesql.lang.execution.ViewOperation
import com.e1c.g5.treesql.lang.transformation.context.replaceChild
import com.e1c.g5rt.types.utils.INamespaceContext
import com.e1c.g5rt.utils.common.LangAlias

/**
 * Resolves attribute access `base.Attribute` (an [AttributeExpression], which LongNamesFixer makes of
 * the parts of a long name after `T.Field`, e.g. `T.Ref.Field`) by what the type of `base` offers:
 * * a reference: the field of the table of the reference type, read through the implicit join
 *   that [objectJoins] adds for the reference (an expression field comes as its expression);
 * * a structure (not a reference, or a reference whose table has no such field): the structure
 *   field;
 * * references of several types: `CASE WHEN base REFS V1 THEN <V1 field> WHEN ... END` over the
 *   types that have the attribute, each read through the join for `CAST(base AS V)`.
 *
 * Typing an attribute ([getAttributeType]) changes nothing; [resolve] is a step of its own, run once
 * the expression stands in its final query (a read predicate or an expression field is typed in a
 * container query of its own first).
 *
 * Reading a field through a reference needs the right to read the table of the reference, unless
 * the attribute was made by the library (a synthetic node, e.g. of a read predicate or an
 * expression field) or in engineer mode; the views whose read right was consulted are added to
 * [usedReadRights]. The names of the parameters that attribute resolution moves into join
 * conditions or brings in with expression fields are added to [attributeResolveParameters].
 *
 * The constructor only keeps its arguments; [init] gives the collaborators made later.
 */
class AttributeResolver internal constructor(
    private val langAlias: LangAlias,
    private val namespaceContext: INamespaceContext,
    private val supportEngineerMode: Boolean,
    private val accessControl: IAccessControl,
    private val viewProvider: IViewProvider,
    private val typesMapping: ITypesMapping?,
    private val fieldLinker: FieldLinker,
    private val fieldExpressionProvider: IFieldExpressionProvider,
    private val tableAliasGenerator: TableAliasGenerator,
    private val objectJoins: ReferenceViewJoins,
    private val usedReadRights: MutableSet<LongName>,
    private val parameterBoundContainer: IParameterCachingBoundContainer,
    private val attributeResolveParameters: MutableSet<ShortName>,
) {
    /**
     * Set by init, not by the constructor. Reading one before init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var typeCalculator: ITypeCalculator
    private lateinit var scopeManager: ScopeManager
    private lateinit var smartCastGenerator: ISmartCastGenerator

    /** The attribute of one type of the base value. */
    private sealed class Candidate(val type: TypeMirror) {
        /**
         * view is the table of type's reference, and field is a field of view.
         */
        class ViewField(type: TypeMirror, val view: IReferenceView, val field: IField) : Candidate(type)
        class StructureField(type: TypeMirror, val field: StructuralTypeField) : Candidate(type)
    }

    /**
     * Must run before resolve, getAttributeType or resolveAttribute, which all read these three.
     */
    internal fun init(typeCalculator: ITypeCalculator, scopeManager: ScopeManager, smartCastGenerator: ISmartCastGenerator) {
        this.typeCalculator = typeCalculator
        this.scopeManager = scopeManager
        this.smartCastGenerator = smartCastGenerator
    }

    /**
     * Resolves every attribute expression in [node] (which may be one itself), inner ones first, so
     * that the base of each is resolved when it is reached. Each one is replaced in its parent.
     */
    internal fun resolve(typeSystemContext: ITypeSystemContext, node: IQueryNode) {
        // Descendants follow their ancestors in the walk, so the reversed list has the bases first.
        val attributes = node.nodeSequence().filterIsInstance<AttributeExpression>().toList().asReversed()
        // Example: for T.Ref.Owner.Name, the inner T.Ref.Owner comes before the outer attribute in
        // this list.
        for (attribute in attributes) {
            // An attribute resolved on the way (as the base of another) is out of the tree by now.
            if (attribute === node || attribute.parent !== FakeNode) {
                // node itself is resolved even when its parent is FakeNode.
                resolveAttribute(typeSystemContext, attribute)
            }
        }
    }

    /**
     * The type of [expression] as [resolveAttribute] would make it, without changing the tree (so
     * an expression can be typed and validated in one query and resolved after it is moved into
     * another, as read predicates and expression fields are): the type of the attribute, which may
     * be NULL where it is read through a join; over several reference types, the merge of their
     * attributes.
     */
    internal fun getAttributeType(typeSystemContext: ITypeSystemContext, expression: AttributeExpression): TypeMirrorDomain {
        // Only the nullability of baseType is used, to decide whether a structure field's type
        // becomes nullable.
        val baseType = typeCalculator.getExpressionType(typeSystemContext, expression.baseExpression)
        val candidates = findCandidates(typeSystemContext, expression)
        // A view field is read through a join, so its type is always nullable. A structure field
        // is nullable only when the base may be NULL.
        val types = candidates.map {
            when (it) {
                is Candidate.ViewField ->
                    TypeDomainUtils.translateTypeDomain(typeSystemContext.typeMirrorRegistry, it.field.typeDomain).makeNullable()
                is Candidate.StructureField -> if (baseType.isNullable) it.field.typeDomain.makeNullable() else it.field.typeDomain
            }
        }
        // A single candidate keeps its own type. Several candidates are merged and then made
        // nullable.
        return types.singleOrNull() ?: TypeMirrorDomain.simpleMerge(typeSystemContext.typeMap, types).makeNullable()
    }

    /**
     * Resolves [expression], which must stand in a query (the join goes into its FROM list), and
     * puts the result in its place. Returns the result.
     */
    internal fun resolveAttribute(typeSystemContext: ITypeSystemContext, expression: AttributeExpression): IExpression {
        (expression.baseExpression as? AttributeExpression)?.let { resolveAttribute(typeSystemContext, it) }
        // Read only after the inner resolve, because that call replaced the old base inside this
        // expression.
        val base = expression.baseExpression
        val position = expression.position
        val candidates = findCandidates(typeSystemContext, expression)
        // Read rights are checked for every reference type that has the attribute, before this
        // expression is replaced. A denial leaves it in place.
        candidates.filterIsInstance<Candidate.ViewField>().forEach { checkReadRight(expression, it) }
        // The base's parameters are collected before the base is copied or moved into the result.
        collectParameters(base)

        // A base of a single type needs no check of the type of its value.
        val result: IExpression = if (getBaseTypes(typeSystemContext, base).size == 1) {
            // single() holds: with one base type, findCandidates returns exactly one candidate or
            // throws.
            getValue(typeSystemContext, expression, candidates.single(), castBase = false)
        } else {
            CaseExpression(
                null,
                candidates.mapTo(ArrayList()) {
                    // The cast holds: this branch runs only for several base types, and
                    // findCandidates rejects structure fields then.
                    val view = (it as Candidate.ViewField).view
                    CaseExpression.Alternative(
                        RefsExpression(base.deepCopy(true), view.getName(langAlias)).also { refs ->
                            refs.synthetic = true
                            refs.resolved = true
                        }.withPosition(position),
                        getValue(typeSystemContext, expression, it, castBase = true)
                    )
                },
                null
            ).withPosition(position)
        }
        // Collects the parameters of everything built above, including the REFS copies and the
        // casts of the base.
        collectParameters(result)
        // The synthetic flag of the attribute is passed to every resolvable node of the result,
        // including the REFS made above.
        if (expression.synthetic) {
            result.nodeSequence().filterIsInstance<IResolvableNode>().forEach { it.synthetic = true }
        }
        // A detached expression is resolved but not placed anywhere. The caller gets the result
        // only as the return value.
        if (expression.parent !== FakeNode) replaceChild(expression.parent, expression, result)
        // Runs after replaceChild, so the CASE already stands in its final place when smart casts
        // are generated.
        if (result is CaseExpression) {
            smartCastGenerator.generateSmartCasts(typeSystemContext, result)
        }
        return result
    }

    /** The types [base] may have, but NULL. */
    private fun getBaseTypes(typeSystemContext: ITypeSystemContext, base: IExpression): List<TypeMirror> =
        typeCalculator.getExpressionType(typeSystemContext, base).types.filter { it != typeSystemContext.typeMap.null_ }.toList()

    /**
     * The attribute for each type of the base that has one. Fails if none has, or if the base may
     * also hold other types and some attribute is a structure field (only a reference can be told
     * from the other types of a value, by REFS).
     */
    private fun findCandidates(typeSystemContext: ITypeSystemContext, expression: AttributeExpression): List<Candidate> {
        val types = getBaseTypes(typeSystemContext, expression.baseExpression)
        val candidates = types.mapNotNull { findCandidate(expression, it) }
        // Base types without the attribute are dropped without an error. It is an error only when
        // no type has the attribute.
        if (candidates.isEmpty()) {
            throw TreeSqlValidationException(expression.position, messages.attribute_not_found(expression.attribute.namePlain))
        }
        // Example: a base that is either a reference or a structure, where the attribute comes
        // from the structure, fails here.
        if (types.size > 1 && candidates.any { it is Candidate.StructureField }) {
            throw TreeSqlValidationException(expression.position, messages.operation_doesnt_support_compound_type())
        }
        return candidates
    }

    /**
     * The attribute [AttributeExpression.attribute] of values of [type]: a field of the table of a
     * reference type (preferred), else a structure field; null if the type has none.
     */
    private fun findCandidate(expression: AttributeExpression, type: TypeMirror): Candidate? {
        val name = expression.attribute
        // For a reference type, a table field wins over a structure field of the same name.
        if (type is IReferenceTypeMirror) {
            val view = objectJoins.getReferenceView(type.viewName, expression.position)
            val fields = view.findField(name)
            // Only fields whose namespace is available in namespaceContext count.
            val available = fields.asSequence().filterByNs(namespaceContext, name.name.nsAvailability).toList()
            if (available.isNotEmpty()) {
                return Candidate.ViewField(type, view, chooseField(expression, available))
            }
            // The table has the field only in a namespace that is not imported. This fails unless
            // a structure field can stand in.
            if (fields.isNotEmpty() && findStructureField(type, name) == null) {
                throw TreeSqlValidationException(expression.position, messages.namespace_is_not_imported(fields.first().name.namespace))
            }
        }
        return findStructureField(type, name)?.let { Candidate.StructureField(type, it) }
    }

    /**
     * Matches either name or nameRu, whatever the query's language.
     */
    private fun findStructureField(type: TypeMirror, name: ShortName): StructuralTypeField? =
        (type as? StructuralTypeMirror)?.fields?.firstOrNull { it.name == name || it.nameRu == name }

    /**
     * The single field; among fields of several namespaces an unqualified name is ambiguous. A
     * multiple field (a table part) is not a value.
     */
    private fun chooseField(expression: AttributeExpression, fields: List<IField>): IField {
        // The caller passes a non-empty list, so this fails only on two or more fields. The
        // message lists each field in full.
        val field = fields.singleOrNull() ?: throw TreeSqlValidationException(
            expression.position,
            messages.ambiguous_attribute_name(expression.attribute, fields.joinToString { "\"${it.getFullPresentation(langAlias)}\"" })
        )
        if (field is IMultipleField) {
            throw TreeSqlValidationException(expression.position, messages.multiple_fields_not_supported(expression.attribute.namePlain))
        }
        return field
    }

    private fun checkReadRight(expression: AttributeExpression, candidate: Candidate.ViewField) {
        // In engineer mode or for a library-made attribute, nothing is checked and nothing is
        // added to usedReadRights.
        if (supportEngineerMode || expression.synthetic) return
        val access = ViewAccessContext(candidate.view, ViewOperation.READ, expression.position)
        // Recorded before the check, so a view counts as consulted even when the right is denied.
        usedReadRights += access.view.name
        if (!accessControl.isPrivilegeGranted(access.view.name, access.operation)) {
            throw TreeSqlAccessDeniedException(
                access.errorPosition,
                messages.insufficient_rights_to_read_attribute(candidate.field.getFullPresentation(langAlias))
            )
        }
    }

    /**
     * The value of the attribute for [candidate]. With [castBase] (the base may hold values of other
     * types too) the join compares the reference field with the base cast to the reference type.
     */
    private fun getValue(
        typeSystemContext: ITypeSystemContext,
        expression: AttributeExpression,
        candidate: Candidate,
        castBase: Boolean
    ): IExpression {
        val base = expression.baseExpression
        return when (candidate) {
            is Candidate.ViewField -> if (castBase) {
                objectJoins.getAttribute(
                    typeSystemContext, base, candidate.view, candidate.field,
                    CastExpression(base.deepCopy(true), candidate.type, null).withPosition(expression.position)
                )
            } else {
                objectJoins.getAttribute(typeSystemContext, base, candidate.view, candidate.field)
            }
            is Candidate.StructureField ->
                StructureFieldExpression(base.withoutParent(), candidate.field).withPosition(expression.position)
        }
    }

    private fun collectParameters(expression: IExpression) {
        // Derivative parameters are skipped; only the names of the others are recorded.
        expression.nodeSequence().filterIsInstance<ParameterExpression>().filter { !it.derivative }
            .forEach { attributeResolveParameters += it.name }
    }
}
