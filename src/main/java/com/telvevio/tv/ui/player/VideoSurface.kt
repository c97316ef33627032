package com.telvevio.tv.ui.player

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.exoplayer.ExoPlayer
import com.telvevio.tv.ui.components.PlayerViewFactory

/** The player's video in a media3 PlayerView; [useTexture] picks a TextureView over a SurfaceView. */
@Composable
fun VideoSurface(player: ExoPlayer, useTexture: Boolean, modifier: Modifier) {
    AndroidView(factory = remember(player, useTexture) { PlayerViewFactory(useTexture, player) }, modifier = modifier)
}
