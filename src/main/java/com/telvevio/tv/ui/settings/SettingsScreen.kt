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
import com.telvevio.tv.data.LivePrefs
import com.telvevio.tv.data.RefreshPrefs
import com.telvevio.tv.data.Source
import com.telvevio.tv.ui.LibraryInfo
import com.telvevio.tv.ui.TimeFormat
import com.telvevio.tv.ui.UpdateStatus
import java.time.Instant

@Composable
fun SettingsScreen(
    source: Source,
    livePrefs: LivePrefs,
    now: Instant,
    timeFormat: TimeFormat,
    onLivePrefs: (LivePrefs) -> Unit,
    onPremium: () -> Unit,
    onManage: (CategoryKind) -> Unit,
    onSection: () -> Unit,
    premiumStatus: String,
    onUpdatePlaylist: () -> Unit,
    announcement: String?,
    onUpdateEpg: () -> Unit,
    refreshPrefs: RefreshPrefs,
    library: LibraryInfo,
    status: UpdateStatus?,
    onRefreshPrefs: (RefreshPrefs) -> Unit,
    onDismissAnnouncement: () -> Unit,
    onOpenAnnouncement: () -> Unit,
) {
    // Remembered so the same requester survives recomposition and stays attached to the Premium
    // row.
    val first = remember { FocusRequester() }
    // Keyed on Unit, so focus is requested once when the screen enters, not on every
    // recomposition.
    LaunchedEffect(Unit) { focusAfterDelay(first) }
    // The section row shows the label of the current time format.
    val sectionTitle = timeFormat.label
    PlayerChrome(title = "Settings") {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            content = SettingsItems(
                source, status, announcement,
                premiumStatus, onPremium, first,
                sectionTitle, onSection,
                library, now, onUpdatePlaylist,
                refreshPrefs, onRefreshPrefs,
                onUpdateEpg,
                livePrefs, onLivePrefs, onManage,
                onDismissAnnouncement, onOpenAnnouncement,
            ),
        )
    }
}
