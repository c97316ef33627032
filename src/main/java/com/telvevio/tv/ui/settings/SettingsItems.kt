/*
 * Builds the settings list as the content of a LazyColumn. The object is itself a LazyListScope
 * function, and each invoke adds headings and rows in a fixed order, using the values and
 * callbacks captured at construction. Rows change nothing themselves: each click hands a changed
 * copy of RefreshPrefs or LivePrefs, or a plain event, back through a callback. New values appear
 * only when the caller rebuilds the list with them. The update rows appear only for a configured
 * source.
 */
package com.telvevio.tv.ui.settings

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import com.telvevio.tv.ago
import com.telvevio.tv.data.CategoryKind
import com.telvevio.tv.data.LivePrefs
import com.telvevio.tv.data.LiveSort
import com.telvevio.tv.data.RefreshPrefs
import com.telvevio.tv.data.Source
import com.telvevio.tv.ui.LibraryInfo
import com.telvevio.tv.ui.UpdateStatus
import java.time.Instant

// Every item of the settings list, one after another, in the order shown.
// The parameterless composables are the fixed headings and spacing between the rows.
internal class SettingsItems(private val source: Source, private val status: UpdateStatus?, private val versionLabel: String?, private val premiumStatus: String, private val onPremium: () -> Unit, private val first: FocusRequester, private val sourceLabel: String, private val onOpenSources: () -> Unit, private val library: LibraryInfo, private val now: Instant, private val onUpdatePlaylist: () -> Unit, private val refreshPrefs: RefreshPrefs, private val onRefreshPrefs: (RefreshPrefs) -> Unit, private val onUpdateEpg: () -> Unit, private val livePrefs: LivePrefs, private val onLivePrefs: (LivePrefs) -> Unit, private val onManage: (CategoryKind) -> Unit, private val onClearRecentSearches: () -> Unit, private val onCheckUpdates: () -> Unit) : (LazyListScope) -> Unit {
    /**
     * Items carry no keys, so the list identifies them by position; the conditional update and
     * version rows shift the position of every row after them.
     */
    override fun invoke(scope: LazyListScope) = with(scope) {
        item { SettingsHeading() }
        item { AccountSectionHeader() }
        // This row carries the requester that the screen focuses on entry, so it is the first row
        // to take focus when settings opens.
        item {
            SettingRow(
                title = "Premium",
                value = premiumStatus,
                onClick = onPremium,
                modifier = Modifier.focusRequester(first),
            )
        }
        item { GeneralSectionHeader() }
        item {
            SettingRow(
                title = "Source",
                value = sourceLabel,
                onClick = onOpenSources,
            )
        }
        // When the source is not configured, the Updates heading and all five of its rows are left
        // out rather than shown disabled.
        if (source.isConfigured) {
            item { UpdatesSectionHeader() }
            // busy is true while a status is reported and has not failed. A failed status counts
            // as idle, so the rows return to their last-updated text and accept OK again. One
            // status drives both the playlist and guide rows, so while it is busy both show its
            // progress and both ignore OK.
            val busy = status != null && !status.failed
            // The stage text is followed by a truncated percentage, or by an ellipsis when the
            // fraction is null. For example, fraction 0.456 gives 45.6, which toInt makes 45,
            // shown after the stage as "  45%".
            val busyText = status?.let {
                "${it.stage}${it.fraction?.let { part -> "  ${(part * 100).toInt()}%" } ?: "\u2026"}"
            }
            // busyText is non-null whenever busy is true, because busy needs a non-null status.
            // The click handler checks busy again because the row stays clickable even without its
            // action label.
            item {
                SettingRow(
                    title = "Update playlist",
                    value = if (busy) busyText!! else "Last updated " + ago(library.playlistAt, now),
                    actionLabel = if (busy) null else "OK to update now",
                    onClick = { if (!busy) onUpdatePlaylist() },
                )
            }
            // Each OK stores the value that Intervals.next returns for the current hours and
            // PLAYLIST_CHOICES; the row shows it once the caller passes the updated prefs back in.
            item {
                SettingRow(
                    title = "Auto-update playlist",
                    value = Intervals.label(refreshPrefs.playlistHours),
                    actionLabel = "OK to change",
                    onClick = { onRefreshPrefs(refreshPrefs.copy(playlistHours = Intervals.next(refreshPrefs.playlistHours, RefreshPrefs.PLAYLIST_CHOICES))) },
                )
            }
            // This row reads the same busy flag as the playlist row, but its idle text uses the
            // guide's own time, library.epgAt.
            item {
                SettingRow(
                    title = "Update TV guide",
                    value = if (busy) busyText!! else "Last updated " + ago(library.epgAt, now),
                    actionLabel = if (busy) null else "OK to update now",
                    onClick = { if (!busy) onUpdateEpg() },
                )
            }
            // This toggles epgWithPlaylist on a copy of the prefs and leaves both interval fields
            // as they are.
            item {
                SettingRow(
                    title = "Guide with playlist",
                    value = if (refreshPrefs.epgWithPlaylist) "On: the guide updates whenever the playlist does" else "Off",
                    actionLabel = "OK to change",
                    onClick = { onRefreshPrefs(refreshPrefs.copy(epgWithPlaylist = !refreshPrefs.epgWithPlaylist)) },
                )
            }
            item {
                SettingRow(
                    title = "Auto-update guide",
                    value = Intervals.label(refreshPrefs.epgHours),
                    actionLabel = "OK to change",
                    onClick = { onRefreshPrefs(refreshPrefs.copy(epgHours = Intervals.next(refreshPrefs.epgHours, RefreshPrefs.EPG_CHOICES))) },
                )
            }
        }
        item { LiveTvSectionHeader() }
        // OK steps to the next LiveSort entry by ordinal and wraps around. For a three-entry enum,
        // ordinal 2 gives (2 + 1) % 3 = 0, which returns to the first entry.
        item {
            SettingRow(
                title = "Channel order",
                value = livePrefs.sort.label,
                actionLabel = "OK to change",
                onClick = {
                    val all = LiveSort.entries
                    onLivePrefs(livePrefs.copy(sort = all[(livePrefs.sort.ordinal + 1) % all.size]))
                },
            )
        }
        item {
            SettingRow(
                title = "Channel numbers",
                value = if (livePrefs.sequentialNumbers) "1, 2, 3\u2026 in the order shown" else "From your provider",
                actionLabel = "OK to change",
                onClick = { onLivePrefs(livePrefs.copy(sequentialNumbers = !livePrefs.sequentialNumbers)) },
            )
        }
        item {
            SettingRow(
                title = "Live TV groups",
                value = "Show, hide and reorder",
                onClick = { onManage(CategoryKind.LIVE) },
            )
        }
        item { LibrarySectionHeader() }
        item {
            SettingRow(
                title = "Movie categories",
                value = "Show, hide and reorder",
                onClick = { onManage(CategoryKind.MOVIES) },
            )
        }
        item {
            SettingRow(
                title = "Series categories",
                value = "Show, hide and reorder",
                onClick = { onManage(CategoryKind.SERIES) },
            )
        }
        item { AboutSectionHeader() }
        item {
            SettingRow(
                title = "Search history",
                value = "Clear recent searches",
                onClick = onClearRecentSearches,
            )
        }
        // The version row appears only when there is a version line; the row above is always added.
        if (versionLabel != null) {
            // Unlike the playlist and guide rows, this row is not gated by the busy flag; OK
            // always calls onCheckUpdates.
            item {
                SettingRow(
                    title = "Version",
                    value = versionLabel,
                    actionLabel = "OK to check for updates",
                    onClick = onCheckUpdates,
                )
            }
        }
        // The footer is added last on every build.
        item { SettingsFooter() }
    }
}
