package com.telvevio.tv.ui.guide

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvevio.tv.playback.PlaybackState
import com.telvevio.tv.ui.GuideUiState
import com.telvevio.tv.ui.GuideViewModel
import com.telvevio.tv.ui.player.VideoSurface
import com.telvevio.tv.ui.theme.Sable

/** The guide's live preview: the playing channel's video, or why it isn't showing. */
@Composable
fun PreviewWindow(vm: GuideViewModel, state: GuideUiState, playback: PlaybackState) {
    // The box is a fixed 384 by 216 dp, which is 16:9. The black background shows while no frame
    // is drawn.
    Box(Modifier.size(384.dp, 216.dp).clip(RoundedCornerShape(14.dp)).background(Color.Black), contentAlignment = Alignment.Center) {
        // The video comes from the view model's player; the playback argument only drives the
        // overlays.
        VideoSurface(vm.playback.player, true, Modifier.fillMaxSize())
        // An error outranks the pause badge; with neither, only the video shows.
        when {
            playback.error != null -> Text(playback.error, color = Sable.TextSecondary, fontSize = 13.sp, modifier = Modifier.padding(16.dp))
            state.pausedAt != null -> PausedBadge(Modifier)
        }
    }
}
