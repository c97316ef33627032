package com.telvevio.tv.ui.vod

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.telvevio.tv.data.ResumeEntry
import com.telvevio.tv.ui.components.ProgressLine
import com.telvevio.tv.ui.theme.Sable

/** A 16:9 continue-watching tile. */
@Composable
internal fun ResumeCard(entry: ResumeEntry, onFocus: () -> Unit, onClick: () -> Unit, modifier: Modifier) {
    // The content is rebuilt only when the entry changes.
    val content = remember(entry) { ResumeCardContent(entry) }
    // A 240×135 frame keeps the 16:9 shape. The empty lambda fills FocusFrame's sixth slot, so
    // this tile has no extra action there.
    FocusFrameContent(240f, 135f, onFocus, onClick, modifier, {}) { content(this, it) }()
}

class ResumeCardContent(
    private val entry: ResumeEntry,
) {
    @Composable
    operator fun invoke(
        scope: BoxScope,
        focused: Boolean,
    ) {
        TitlePlaceholder(entry.title)
        // The backdrop is preferred and the poster is the fallback. With neither URL present, only
        // the placeholder shows.
        val art = entry.backdropUrl ?: entry.posterUrl
        if (art != null) {
            AsyncImage(art, entry.title, Modifier.fillMaxSize())
        }
        // Bottom label block over a dark gradient: title, optional subtitle and progress.
        val labelModifier = with(scope) { Modifier.align(Alignment.BottomStart) }
            .fillMaxWidth(1f)
            .background(
                Brush.verticalGradient(
                    listOf(
                        Color.Transparent,
                        Color.Black.copy(0.85f),
                    ),
                ),
            )
            .padding(10.dp, 18.dp, 10.dp, 8.dp)
        Arrangement.Start
        // The gradient is the column's own background, and the 18dp top padding (against 8dp at
        // the bottom) lets the dark band start above the title.
        Column(labelModifier, Arrangement.spacedBy(5.dp), Alignment.Start) {
            // The title is limited to a single line and ends in an ellipsis when too long.
            Text(
                entry.title,
                Modifier,
                Sable.TextPrimary,
                13.sp,
                null,
                FontWeight.SemiBold,
                null,
                TextUnit.Unspecified,
                null,
                null,
                TextUnit.Unspecified,
                TextOverflow.Ellipsis,
                true,
                1,
            )
            // The subtitle is optional; title and progress are always
            // emitted.
            val subtitle = entry.subtitle
            if (subtitle != null) {
                Text(
                    subtitle,
                    Modifier,
                    Sable.TextSecondary,
                    11.sp,
                    null,
                    null,
                    null,
                    TextUnit.Unspecified,
                    null,
                    null,
                    TextUnit.Unspecified,
                    TextOverflow.Ellipsis,
                    true,
                    1,
                )
            }
            // Unlike the episode card, this bar is drawn even at 0 progress.
            ProgressLine(entry.progress, Modifier.fillMaxWidth(1f), 3.dp)
        }
    }
}
