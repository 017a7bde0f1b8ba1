/*
 * Abstract base for TreeSql functions: it holds an English and a Russian name plus one or more
 * overload signatures, and checks them at construction. Every secondary constructor converts
 * strings or a Term into ShortName values and passes them to the primary one. Subclasses must
 * supply getType, and may override parameter checks, custom literal values, optimization,
 * extension status and the node description. Extension functions treat the first parameter of each
 * signature as the receiver, which isValidReceiverType checks against.
 */
package com.e1c.g5.treesql.internal.lang.functions

import com.e1c.g5.datalayer.misc.IShortNamed
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.types.misc.stdEnName
import com.e1c.g5.datalayer.types.misc.stdRuName
import com.e1c.g5.datalayer.types.misc.sysEnName
import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.IFunctionExpressionDescription
import com.e1c.g5.treesql.internal.lang.computation.ComputedValue
import com.e1c.g5.treesql.internal.lang.transformation.compound.ITypeSystemContext
import com.e1c.g5.treesql.internal.lang.transformation.context.typecalculation.ITypeCalculator
import com.e1c.g5rt.types.utils.IHaveVisibilityScope
import com.e1c.g5rt.utils.common.LangAlias
import com.e1c.g5rt.utils.common.Term

abstract class TreeSqlFunction(
    override val name: ShortName,
    open val nameRu: ShortName,
    val signatures: List<FunctionSignature>,
) : IShortNamed, IHaveVisibilityScope {

    constructor(name: ShortName, nameRu: ShortName, signature: FunctionSignature) : this(name, nameRu, listOf(signature))
    constructor(name: String, nameRu: String, signatures: List<FunctionSignature>) : this(
        ShortName.stdEnName(name),
        ShortName.stdRuName(nameRu),
        signatures,
    )
    constructor(name: String, nameRu: String, signature: FunctionSignature) : this(
        ShortName.stdEnName(name),
        ShortName.stdRuName(nameRu),
        signature,
    )
    /**
     * The English and Russian names are both taken from the same Term.
     */
    constructor(name: Term, signatures: List<FunctionSignature>) : this(
        ShortName.stdEnName(name.inLang(LangAlias.English)),
        ShortName.stdRuName(name.inLang(LangAlias.Russian)),
        signatures
    )
    constructor(name: Term, signature: FunctionSignature) : this(
        ShortName.stdEnName(name.inLang(LangAlias.English)),
        ShortName.stdRuName(name.inLang(LangAlias.Russian)),
        signature,
    )
    /**
     * Given only one name, the system English name is used for both languages, so getName returns
     * the same name for either alias.
     */
    constructor(name: String, signatures: List<FunctionSignature>) : this(
        ShortName.sysEnName(name),
        ShortName.sysEnName(name),
        signatures,
    )
    constructor(name: String, signature: FunctionSignature) : this(
        ShortName.sysEnName(name),
        ShortName.sysEnName(name),
        signature,
    )
    /**
     * The when has no else branch, so it compiles only while these two aliases cover every
     * LangAlias value.
     */
    fun getName(alias: LangAlias): ShortName = when (alias) {
        LangAlias.English -> name
        LangAlias.Russian -> nameRu
    }

    init {
        // An empty signature list fails here with IllegalArgumentException, before the receiver
        // check runs.
        require(signatures.isNotEmpty())
        checkReceiverHasSameTypeInAllOverloads()
        // A function with a vararg parameter has a single overload whose only vararg parameter is the last one.
        if (signatures.any { it.parameters.any { it.isVarArg } }) {
            // single() throws if there is more than one signature, so a vararg function cannot be
            // overloaded.
            val signature = signatures.single()
            require(signature.parameters.count { it.isVarArg } == 1)
            // For example, parameters (a, b, vararg c) pass because the vararg index 2 equals
            // lastIndex 2; (vararg a, b) fails.
            require(signature.parameters.withIndex().single { it.value.isVarArg }.index == signature.parameters.lastIndex)
        }
    }

    open fun checkParameterDeclarations(
        dependencies: IFunctionTypeComputationDependencies,
        node: FunctionExpression,
    ) {}

    abstract fun getType(
        dependencies: IFunctionTypeComputationDependencies,
        node: FunctionExpression,
    ): TypeMirrorDomain

    open fun getCustomLiteralValue(
        dependencies: IFunctionCustomLiteralDependencies,
        index: Int,
        literal: ShortName,
    ): ComputedValue<*>? = null

    open fun optimize(
        typeCalculator: ITypeCalculator,
        typeSystemContext: ITypeSystemContext,
        node: FunctionExpression,
    ): IExpression? = null

    /**
     * The receiver is the first parameter of the first signature, which init has made the same
     * across all overloads; null typeNatures means any receiver type is accepted.
     */
    fun isValidReceiverType(type: TypeMirrorDomain, typeSystemContext: ITypeSystemContext): Boolean {
        if (!this.isExtension) {
            return false
        }
        val typeNatures = signatures[0].parameters[0].typeNatures ?: return true
        // The null type is removed first, so a nullable type such as {Number, Null} passes when
        // Number is allowed. A type that is only Null leaves an empty set, for which all() returns
        // true.
        return (type.types - typeSystemContext.typeMap.null_).all { it in typeNatures.map { typeSystemContext.typeMap[it] } }
    }

    open val nodeDescription: IFunctionExpressionDescription get() = FunctionExpression.Description

    /**
     * When an override returns true, each signature's first parameter is the receiver and must be
     * present.
     */
    open val isExtension: Boolean
        get() = false

    private fun checkReceiverHasSameTypeInAllOverloads() {
        if (!isExtension) return
        check(signatures.isNotEmpty()) { "$name function has no signatures" }
        check(signatures[0].parameters.isNotEmpty()) { "$name function has no receiver parameter" }
        // The natures are compared by equality, so every overload must also leave them null if the
        // first one does.
        val receiverTypeNatures = signatures[0].parameters[0].typeNatures
        require(signatures.all {
            it.parameters.isNotEmpty() && it.parameters[0].typeNatures == receiverTypeNatures
        }) { "$name function has different receiver types" }
    }

}
