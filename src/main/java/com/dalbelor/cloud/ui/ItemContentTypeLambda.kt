/*
 * Adapts a per-item content-type function into an index-based one by looking up items[index].
 */
package com.dalbelor.cloud.ui

import com.dalbelor.cloud.data.FileItem

class ItemContentTypeLambda(
    private val contentType: ((item: Any?) -> Any?),
    private val items: List<FileItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
