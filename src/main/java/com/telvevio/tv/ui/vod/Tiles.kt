/*
 * Shared tile and label pieces for the VOD screens. FocusFrame is the fixed-size, focusable,
 * clickable tile. It tracks its own focus and passes that flag to its content. TitlePlaceholder,
 * WatchlistBadge, MetaRow and QueryBox are the smaller pieces drawn in tiles, the hero and a
 * one-line query field.
 */
package com.telvevio.tv.ui.vod

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvevio.tv.ui.theme.Sable

/** A focusable tile of a fixed size; the accent outline marks the focused one and [content] is told. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun FocusFrame(
    width: Dp,
    height: Dp,
    onFocus: () -> Unit,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    onLongClick: (() -> Unit)? = null,
    content: @Composable BoxScope.(focused: Boolean) -> Unit,
) {
    // A local copy of focus, written by onFocusChanged. It sets the outline width and colour and
    // is passed to content.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(10.dp)
    // Modifier order matters. onFocusChanged sits before combinedClickable because it observes the
    // focus target that follows it in the chain, here the one combinedClickable adds. The border
    // comes before clip, so the clip applies only to the background and content.
    Box(
        modifier
            .size(width, height)
            .onFocusChanged {
                focused = it.isFocused
                // onFocus fires only when focus is gained, never on loss, and fires again on each
                // later regain.
                if (it.isFocused) onFocus()
            }
            .border(if (focused) 2.dp else 1.dp, if (focused) Sable.Accent else Sable.Line, shape)
            .clip(shape)
            .background(Sable.Surface)
            .combinedClickable(onLongClick = onLongClick, onClick = onClick),
    ) { content(focused) }
}

/** The plain tile drawn under the artwork: the title on a raised surface. */
@Composable
fun TitlePlaceholder(title: String) {
    // The title is centred, kept to three lines and ellipsised beyond that.
    Box(Modifier.fillMaxSize().background(Sable.SurfaceRaised).padding(10.dp), contentAlignment = Alignment.Center) {
        Text(title, color = Sable.TextMuted, fontSize = 13.sp, textAlign = TextAlign.Center, maxLines = 3, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
fun WatchlistBadge(modifier: Modifier = Modifier) {
    // A 22 dp accent-gradient circle with a bold check mark. The caller places it through
    // modifier.
    Box(modifier.size(22.dp).clip(CircleShape).background(Sable.AccentGradient), contentAlignment = Alignment.Center) {
        Text("✓", color = Sable.OnAccent, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}

/** "year · ★ rating · runtime · genre", leaving out what is missing. */
@Composable
internal fun MetaRow(data: HeroData) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        // listOfNotNull drops missing fields. With year "2019", rating 7.46, no runtime and genre
        // "Drama" the row reads 2019 · ★ 7.5 · Drama. The decimal separator follows the default
        // locale.
        val parts = listOfNotNull(data.year, data.rating?.let { "★ %.1f".format(it) }, data.runtime, data.genre)
        parts.forEachIndexed { i, part ->
            if (i > 0) Text("·", color = Sable.TextMuted, fontSize = 14.sp)
            // The rating is recognised by its star prefix and drawn in gold.
            Text(part, color = if (part.startsWith("★")) Sable.Gold else Sable.TextSecondary, fontSize = 14.sp)
        }
    }
}

@Composable
fun QueryBox(text: String) {
    // Only displays text in one line with a half-alpha accent outline. It handles no input itself.
    val shape = RoundedCornerShape(12.dp)
    Text(
        text,
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(Sable.Surface)
            .border(1.dp, Sable.Accent.copy(alpha = 0.5f), shape)
            .padding(horizontal = 18.dp, vertical = 12.dp),
        color = Sable.TextPrimary,
        fontSize = 18.sp,
        maxLines = 1,
    )
}
