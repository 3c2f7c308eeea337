/*
 * Content-type function that ignores its item and always returns null.
 */
package com.dalbelor.cloud.ui

internal object NullContentType : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? {
        return null
    }
}
