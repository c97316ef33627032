/*
 * Draws the inside of an episode tile into a caller-supplied BoxScope, layering a title
 * placeholder, the episode still or fallback art, a bottom-weighted dark scrim, an episode-number
 * pill and a bottom label block. Episode, fallback art and progress are fixed when the object is
 * built, while the scope and focus flag arrive on each invocation. Children are emitted in
 * stacking order, so each later layer draws over the earlier ones.
 */
package com.telvevio.tv.ui.vod

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.telvevio.tv.data.Episode
import com.telvevio.tv.ui.components.ProgressLine
import com.telvevio.tv.ui.theme.Sable

class EpisodeCardContent(
    private val episode: Episode,
    private val fallbackArt: String?,
    private val progress: Float?,
) {
    @Composable
    operator fun invoke(
        scope: BoxScope,
        focused: Boolean,
    ) {
        val title: String = episode.title
        // Emitted before the image so it sits underneath and stays visible wherever no art covers
        // it, including when both the still and the fallback art are null.
        TitlePlaceholder(title)
        // Episode still first, falling back to the supplied art.
        val art = episode.stillUrl ?: fallbackArt
        if (art != null) {
            AsyncImage(art, title, Modifier.fillMaxSize())
        }
        // Scrim: gradient from transparent at the top to a dark band at the bottom, darker when
        // not focused.
        Box(
            Modifier.fillMaxSize().background(
                Brush.verticalGradient(
                    listOf(
                        Color.Transparent,
                        Color.Black.copy(
                            if (focused) {
                                // A focused tile gets the lighter scrim (alpha 0.55), so its art
                                // reads brighter than unfocused tiles at 0.75.
                                0.55f
                            } else {
                                0.75f
                            },
                        ),
                    ),
                ),
            ),
        )
        // Episode number pill, top-start.
        val gap = 5f
        // The pill reads "E" followed by the number, e.g. number 7 gives "E7". The same gap of 5
        // serves as the pill's corner radius here and as the label column's spacing below.
        Text(
            "E" + episode.number,
            with(scope) { Modifier.align(Alignment.TopStart) }
                .padding(8.dp)
                .clip(RoundedCornerShape(gap.dp))
                .background(Sable.Accent)
                .padding(6.dp, 2.dp),
            Sable.OnAccent,
            11.sp,
            null,
            FontWeight.Bold,
            null,
        )
        // Lower "label" block: episode title + optional watch progress.
        val labelModifier = with(scope) { Modifier.align(Alignment.BottomStart) }
            .fillMaxWidth(1f)
            .padding(10.dp)
        Arrangement.Start
        Column(labelModifier, Arrangement.spacedBy(gap.dp), Alignment.Start) {
            Text(
                episode.title,
                Modifier,
                Sable.TextPrimary,
                13.sp,
                null,
                FontWeight.SemiBold,
                null,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            val watched = progress
            // The bar appears only for a strictly positive value: null or 0f hide it, while 0.4f
            // draws a line filled to that fraction.
            if (watched != null && watched > 0f) {
                ProgressLine(watched, Modifier.fillMaxWidth(1f), 3.dp)
            }
        }
    }
}
