package com.e1c.g5.treesql.lang.functions

/**
 * An external function whose value can also be computed on the server from its arguments.
 */
interface IComputableExternalFunction : IExternalFunction {

    /**
     * Вычисляет значение функции на сервере
     *
     * @param args аргументы функции
     * @return значение функции, может быть null
     */
    fun computeOnServer(args: Array<Any>) : Any?
}
