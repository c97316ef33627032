/*
 * Builds the settings list. Heading and SettingRow draw section titles and rows, and
 * SettingsScreen stacks them over the backdrop with a clock. providerLabel and ago format two of
 * the row values. Rows only call back to the caller. A null optional callback drops its row
 * (Search, Library) or makes OK on the Update row do nothing. On first composition, focus is
 * retried on the Playlist row until it sticks.
 */
package com.telvevio.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvevio.tv.data.LivePrefs
import com.telvevio.tv.data.RefreshPrefs
import com.telvevio.tv.data.Source
import com.telvevio.tv.data.SourceType
import com.telvevio.tv.ui.LibraryInfo
import com.telvevio.tv.ui.TimeFormat
import com.telvevio.tv.ui.UpdateStatus
import com.telvevio.tv.ui.theme.Sable
import java.time.Instant
import kotlinx.coroutines.delay

/** Accent section heading in the settings list. */
@Composable
fun Heading(text: String) {
    // The top padding separates each group from the rows above it.
    Text(text, color = Sable.Accent, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp, modifier = Modifier.padding(top = 16.dp, bottom = 2.dp))
}

/**
 * One settings row: a label, its value on the right and, while focused, an optional hint below
 * the value.
 */
@Composable
fun SettingRow(
    label: String,
    value: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    trailing: String? = null,
) {
    // The same interaction source goes to clickable, so the focus state read from it belongs to
    // this row alone.
    val interaction = remember { MutableInteractionSource() }
    // focused drives the gradient background, every text colour and whether the trailing hint
    // shows.
    val focused by interaction.collectIsFocusedAsState()
    // Each row has a fixed size of 640 by 54 dp. indication is null, so the only focus feedback is
    // the background swap.
    Row(
        modifier = modifier
            .width(640.dp)
            .height(54.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(if (focused) Sable.AccentGradient else SolidColor(Sable.Surface))
            .clickable(interactionSource = interaction, indication = null, onClick = onClick)
            .padding(horizontal = 18.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label gets a fixed 200 dp width so that values line up across rows.
        Text(label, color = if (focused) Sable.OnAccent else Sable.TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.width(200.dp))
        // The weighted column takes the rest of the width and right-aligns the value, which is cut
        // to one line with an ellipsis.
        Column(Modifier.weight(1f), horizontalAlignment = Alignment.End) {
            Text(value, color = if (focused) Sable.OnAccent else Sable.TextSecondary, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The hint shows only when it is given and the row is focused, so unfocused rows keep
            // a single line of text.
            if (trailing != null && focused) {
                Text(trailing, color = Sable.OnAccent.copy(alpha = 0.7f), fontSize = 11.sp)
            }
        }
        Text("  \u203a", color = if (focused) Sable.OnAccent else Sable.TextMuted, fontSize = 18.sp)
    }
}

/**
 * Full-screen settings list on the app backdrop, with the clock in the top-right corner.
 */
@Composable
fun SettingsScreen(
    source: Source,
    livePrefs: LivePrefs,
    now: Instant,
    fmt: TimeFormat,
    onLivePrefs: (LivePrefs) -> Unit,
    onProvider: () -> Unit,
    onManage: (String) -> Unit,
    onClearSearch: () -> Unit,
    query: String?,
    onSearch: (() -> Unit)?,
    versionText: String?,
    onUpdate: (() -> Unit)?,
    refreshPrefs: RefreshPrefs?,
    library: LibraryInfo?,
    updateStatus: UpdateStatus?,
    onRefresh: ((RefreshPrefs) -> Unit)?,
    onCheckUpdates: (() -> Unit)?,
    onInstall: (() -> Unit)?,
) {
    // The Playlist row gets this requester, so it is the row that takes initial focus.
    val firstRowFocus = remember { FocusRequester() }
    // Keyed on Unit, so the effect runs once per entry into composition.
    LaunchedEffect(Unit) {
        // Focus is tried up to five times, 120 ms apart, which is about 600 ms in all.
        // requestFocus throws while the requester is not yet attached to a composed node, so
        // runCatching swallows that and the next try follows. If all five tries fail, the effect
        // gives up silently.
        repeat(5) {
            delay(120)
            if (runCatching { firstRowFocus.requestFocus() }.isSuccess) return@LaunchedEffect
        }
    }
    val providerLabel = providerLabel(source)
    Box(
        modifier = Modifier.fillMaxSize().background(Sable.BackgroundGradient),
        contentAlignment = Alignment.TopStart,
    ) {
        // The clock shows fmt.time(now) for the now passed in. It changes only when the caller
        // recomposes with a new instant.
        Text(
            fmt.time(now),
            color = Sable.TextPrimary,
            fontSize = 18.sp,
            fontWeight = FontWeight.Light,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = 26.dp, end = 48.dp),
        )
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(start = 48.dp),
            contentPadding = PaddingValues(top = 40.dp, bottom = 80.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            item { Heading("Provider") }
            item { SettingRow("Playlist", providerLabel, onProvider, modifier = Modifier.focusRequester(firstRowFocus)) }
            // Opening channel management passes the fixed key "channels" to onManage.
            item { SettingRow("Channels", "Groups, favorites and hidden channels", { onManage("channels") }) }
            item { Heading("Search") }
            // The Search row appears only when both the query and its callback are non-null.
            if (query != null && onSearch != null) item { SettingRow("Search", query, onSearch) }
            item { SettingRow("Search history", "Clear recent searches", onClearSearch) }
            // The whole Library section needs library, refreshPrefs and onRefresh. If any one is
            // null, the heading and row are both left out.
            if (library != null && refreshPrefs != null && onRefresh != null) {
                item { Heading("Library") }
                // onRefresh receives the current refreshPrefs unchanged.
                item { SettingRow("Refresh library", "Last updated ${ago(library.playlistAt, now)}", { onRefresh(refreshPrefs) }) }
            }
            item { Heading("About") }
            item {
                // When updateStatus.fraction is exactly 1f, OK calls onInstall and the hint says
                // install. Otherwise, including when updateStatus is null, OK calls
                // onCheckUpdates. A null callback makes OK do nothing, and a null versionText
                // shows as an empty value.
                SettingRow(
                    "Update",
                    versionText.orEmpty(),
                    { if (updateStatus?.fraction == 1f) onInstall?.invoke() else onCheckUpdates?.invoke() },
                    trailing = if (updateStatus?.fraction == 1f) "Press OK to install" else "Press OK to check for updates",
                )
            }
        }
    }
}

/** What the settings show for [source]: its kind and, for Xtream, the server host. */
internal fun providerLabel(source: Source): String {
    return when {
        !source.isConfigured -> "Not set up"
        source.type == SourceType.XTREAM -> "Xtream Codes · ${source.server.trim().trimEnd('/').let { if (it.startsWith("http://") || it.startsWith("https://")) it else "http://$it" }.substringAfter("://")}"
        else -> "M3U playlist"
    }
}

/** Relative age of a timestamp, e.g. "12 min ago"; "never" for a missing time. */
internal fun ago(millis: Long, now: Instant): String {
    // Zero or a negative value counts as never set.
    if (millis <= 0L) return "never"
    // Integer division truncates toward zero, so 119 seconds is 1 minute. A timestamp in the
    // future gives negative minutes and reads "just now".
    val minutes = (now.toEpochMilli() - millis) / 60000
    return when {
        minutes < 1L -> "just now"
        minutes < 60L -> "$minutes min ago"
        // Below 2880 minutes (48 h) the age is shown in whole hours: 150 minutes gives "2 h ago"
        // and 2879 gives "47 h ago". From 2880 minutes on it is shown in days, so the smallest day
        // value shown is "2 days ago".
        minutes < 2880L -> "${minutes / 60} h ago"
        else -> "${minutes / 1440} days ago"
    }
}
