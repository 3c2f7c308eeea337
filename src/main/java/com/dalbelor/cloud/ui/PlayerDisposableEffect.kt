/*
 * Disposable effect body that does nothing on start and releases the given ExoPlayer on dispose,
 * so the player must not be used after the effect leaves.
 */
package com.dalbelor.cloud.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.media3.exoplayer.ExoPlayer

private class PlayerDisposableEffect(
    private val player: ExoPlayer,
) : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult = object : DisposableEffectResult {
        override fun dispose() {
            player.release()
        }
    }
}
