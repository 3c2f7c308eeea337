/*
 * Creates a PlayerView for a Context, bound to the given ExoPlayer, with its controller enabled.
 * Video is scaled to fit inside the view, and the buffering spinner shows only while playing.
 */
package com.dalbelor.cloud.ui

import android.content.Context
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView

private class PlayerViewFactory(
    private val player: ExoPlayer,
) : (Context) -> PlayerView {
    override fun invoke(ctx: Context): PlayerView = PlayerView(ctx).apply {
        this.player = this@PlayerViewFactory.player
        useController = true
        resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
        setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING)
    }
}
