/*
 * Turns a per-item contentType lambda into the index-based form, looking up items[index] first.
 */
package com.dalbelor.cloud.ui

internal class ItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
