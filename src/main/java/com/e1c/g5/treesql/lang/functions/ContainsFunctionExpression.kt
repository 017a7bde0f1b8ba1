/*
 * Holds the syntax-tree node for a call to ContainsFunction. Its two parameter slots are exposed
 * as a source and a substring. Nodes come from the parser through the name-and-parameters
 * constructor, from code through the source-and-string constructor, or blank from the Description
 * companion. Each constructor except the private blank one flags the node as an extension call.
 */
package com.e1c.g5.treesql.lang.functions

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.ast.expressions.FunctionExpressionDescriptionBase
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.internal.lang.functions.SpecificFunctionExpressionBase
import com.e1c.g5.treesql.internal.lang.functions.TreeSqlFunction
import com.e1c.g5rt.utils.common.LangAlias

class ContainsFunctionExpression : SpecificFunctionExpressionBase {
    override val definition: TreeSqlFunction get() = ContainsFunction
    /**
     * Calls init first so the name and parameter list are in place before the extension-call flag
     * is set.
     */
    constructor (name: ShortName, parameters: List<IExpression>) : this() {
        init(name, parameters)
        this.isExtensionCall = true
    }
    /**
     * Used only by createBlank, so a blank node is never flagged as an extension call.
     */
    private constructor() : super(Description)

	/**
	 * For example, source x with "ab" gives the parameters [x, string constant "ab"] under the
	 * function name for langAlias.
	 */
	constructor (source: IExpression, substring: String, langAlias: LangAlias = LangAlias.DEFAULT) : 
        this(ContainsFunction.getName(langAlias), Description.prepareParameters(source, substring))

    /**
     * Reads and writes slot 0 of parameters in place, so the list must already hold that entry.
     */
    var source: IExpression
        get() = this.parameters[0]
        set(v) {
            this.parameters[0] = v
        }

    /**
     * Slot 1, which holds the constant when the node is built from a String.
     */
    var substring: IExpression
        get() = this.parameters[1]
        set(v) {
            this.parameters[1] = v
        }
    
    companion object Description : FunctionExpressionDescriptionBase() {
        override fun createBlank(): ContainsFunctionExpression {
            return ContainsFunctionExpression()
        }
        // The substring is passed to the function as a string constant expression
        private fun prepareParameters(source: IExpression, substring: String): List<IExpression> {
            val parameters = ArrayList<IExpression>()
            parameters.add(source)
            parameters.add(ConstantExpression.Description.stringConst(substring))
            return parameters
        }
    }
}
