/*
 * Inflates a PlayerView from either a texture-backed or a surface-backed layout, chosen by
 * useTexture, and attaches the given ExoPlayer to it.
 */
package com.telvevio.tv.ui.components

import android.content.Context
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.telvevio.tv.R

class PlayerViewFactory(
    private val useTexture: Boolean,
    private val player: ExoPlayer
) : (Context) -> PlayerView {
    override fun invoke(ctx: Context): PlayerView {
        val layout = if (useTexture) R.layout.player_view_texture else R.layout.player_view_surface
        return (android.view.LayoutInflater.from(ctx).inflate(layout, null) as PlayerView).apply {
            this.player = this@PlayerViewFactory.player
        }
    }
}
