/*
 * Sets the given player on any PlayerView it is invoked with, so the view shows that player.
 */
package com.dalbelor.cloud.ui

import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

internal class PlayerAttacher(private val player: ExoPlayer) : (PlayerView) -> Unit {
    override fun invoke(view: PlayerView) {
        view.player = player
    }
}
