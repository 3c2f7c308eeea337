/*
 * Index-to-key adapter that looks up items[index] and returns the key lambda's result for it.
 */
package com.dalbelor.cloud.ui

internal class ItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
