/*
 * Shows the settings list inside the player chrome titled Settings and passes the screen's inputs
 * to SettingsItems, which builds the rows. On first composition it creates a FocusRequester, gives
 * it to the premium row, and starts an effect that moves focus there after a short wait.
 */
package com.telvevio.tv.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import com.telvevio.tv.data.CategoryKind
import com.telvevio.tv.providerLabel
import com.telvevio.tv.data.LivePrefs
import com.telvevio.tv.data.RefreshPrefs
import com.telvevio.tv.data.Source
import com.telvevio.tv.ui.LibraryInfo
import com.telvevio.tv.ui.TimeFormat
import com.telvevio.tv.ui.UpdateStatus
import com.telvevio.tv.ui.player.PlayerChrome
import java.time.Instant

@Composable
fun SettingsScreen(
    source: Source,
    livePrefs: LivePrefs,
    now: Instant,
    timeFormat: TimeFormat,
    onSave: (LivePrefs) -> Unit,
    onOpenPremium: () -> Unit,
    onManageCategories: (CategoryKind) -> Unit,
    onOpenSources: () -> Unit,
    premiumLabel: String,
    onUpdatePlaylist: () -> Unit,
    updateStatus: String?,
    onIndexGuide: () -> Unit,
    refreshPrefs: RefreshPrefs,
    library: LibraryInfo,
    update: UpdateStatus?,
    onSaveRefreshPrefs: (RefreshPrefs) -> Unit,
    onClearRecentSearches: () -> Unit,
    onCheckUpdates: () -> Unit,
) {
    // remember keeps one requester across recompositions, so the row and the effect always refer
    // to the same instance.
    val first = remember { FocusRequester() }
    // Keyed on Unit, this effect runs once per entry into composition. requestFocus throws if the
    // row is not yet attached, which the wait and catch in focusAfterDelay cover.
    LaunchedEffect(Unit) { focusAfterDelay(first) }
    // The source row shows the kind of source and, for Xtream, its host.
    val sourceLabel = providerLabel(source)
    PlayerChrome(title = "Settings") {
        // SettingsItems takes its arguments by position, so this list must follow its constructor
        // order exactly. A new instance is built on each recomposition.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            content = SettingsItems(
                source, update, updateStatus,
                premiumLabel, onOpenPremium, first,
                sourceLabel, onOpenSources,
                library, now, onUpdatePlaylist,
                refreshPrefs, onSaveRefreshPrefs,
                onIndexGuide,
                livePrefs, onSave, onManageCategories,
                onClearRecentSearches, onCheckUpdates,
            ),
        )
    }
}
