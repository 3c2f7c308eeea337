/*
 * Reusable DisposableEffect body that does no setup and returns a result whose dispose does
 * nothing, for effects that need no cleanup.
 */
package com.dalbelor.cloud.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

internal object EmptyOnDispose : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        return object : DisposableEffectResult {
            override fun dispose() {
            }
        }
    }
}
