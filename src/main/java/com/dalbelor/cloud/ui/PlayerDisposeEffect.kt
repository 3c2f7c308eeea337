package com.dalbelor.cloud.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.media3.exoplayer.ExoPlayer

// Releases the player when the effect leaves the composition.
internal class PlayerDisposeEffect(private val player: ExoPlayer) : (DisposableEffectScope) -> DisposableEffectResult {
    /**
     * Nothing is set up on entry; the only work is releasing the player on dispose.
     */
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        return ExoPlayerDisposable(player)
    }
}
