/*
 * Draws one 240 by 135 dp episode tile inside FocusFrame.
 */
package com.telvevio.tv.ui.vod

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telvevio.tv.data.Episode

/** Episode tile: [FocusFrame] around [EpisodeCardContent]. */
@Composable
fun EpisodeCard(
    episode: Episode,
    fallbackArt: String?,
    progress: Float?,
    onFocus: () -> Unit,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Remembered on its three inputs, so focus changes in FocusFrame reuse the same
    // EpisodeCardContent instead of building a new one.
    val content = remember(episode, fallbackArt, progress) { EpisodeCardContent(episode, fallbackArt, progress) }
    FocusFrame(240.dp, 135.dp, onFocus, onClick, modifier) { focused -> content(this, focused) }
}
