package com.telvevio.tv.ui

import com.telvevio.tv.data.Source
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Restores the saved channel list and guide for [source] when present and then
 *  refreshes if due; otherwise runs a full update. */
internal suspend fun GuideViewModel.loadSource(source: Source) {
    val key = keyOf(source)
    refreshLibraryInfo(key)
    // File parsing and decompression run off the main thread.
    val cached = withContext(Dispatchers.IO) { readSavedCache(key) }
    if (cached != null) {
        channels = cached.first
        epg = cached.second
        // The cached lineup is shown at once; updateIfDue then decides whether a network refresh
        // is needed.
        showLineup(resetWindow = true)
        updateIfDue()
    } else {
        // No saved cache yet: the first fetch shows the loading state.
        runUpdate(playlist = true, withEpg = true, firstLoad = true)
    }
}
