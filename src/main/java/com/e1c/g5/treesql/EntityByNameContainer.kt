/*
 * Hands out unique short names for distinct entities, keeping a forward and a reverse map in step
 * so that an entity equal to one already registered gets its existing name back. New names come
 * from the initial name plus a counter, and updateParameter swaps the entity stored under a name
 * that is already registered. Both maps keep insertion order.
 */
package com.e1c.g5.treesql

import com.e1c.g5.datalayer.misc.ShortName

open class EntityByNameContainer<TEntity: Any> protected constructor(
    private val initialName: String
) {
    private val mutableParameters = LinkedHashMap<ShortName, TEntity>()
    private val parameterNames = LinkedHashMap<TEntity, ShortName>() // reverse reference for protecting against duplicates

    val parameters: Map<ShortName, TEntity>
        get() = mutableParameters

    /**
     * Adds a parameter to the list of accumulated parameters if it doesn't exist
     * and returns a generated name for it or returns previously generated name
     */
    fun registerParameter(parameter: TEntity): ShortName {
        val name = parameterNames[parameter]
        return if (name == null) {
            val newName = generateNewName()
            mutableParameters[newName] = parameter
            parameterNames[parameter] = newName
            newName
        } else {
            name
        }
    }

    fun updateParameter(name: ShortName, parameter: TEntity) {
        val previousValue = mutableParameters[name] ?:
            throw IllegalStateException("Can't override parameter $name as it is not registered")
        parameterNames.remove(previousValue) ?: throw IllegalStateException("No name was registered for previous value of parameter $name")
        mutableParameters[name] = parameter
        parameterNames[parameter] = name
    }

    private fun generateNewName(): ShortName {
        var i = 1
        while (true) {
            // The first name is the bare initial name and later ones append 2, 3 and so on, so
            // with initial name p the names run p, p2, p3, and p1 is never produced.
            val name = if (i == 1) ShortName.unqualified(initialName) else ShortName.unqualified("$initialName$i")
            if (!mutableParameters.containsKey(name)) {
                return name
            }
            i++
        }
    }
}
