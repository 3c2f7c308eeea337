/*
 * Function object that sets the ExoPlayer given at construction as the player of any PlayerView it
 * receives.
 */
package com.dalbelor.cloud.ui

import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

private class AttachPlayer(
    private val player: ExoPlayer,
) : (PlayerView) -> Unit {
    override fun invoke(view: PlayerView) {
        view.player = player
    }
}
