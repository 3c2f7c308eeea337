/*
 * Turns a per-item key function into an index-based one; the index must be within items.
 */
package com.dalbelor.cloud.ui

import com.dalbelor.cloud.data.FileItem

class ItemKeyLambda(
    private val key: ((item: Any) -> Any),
    private val items: List<FileItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
