package com.telvevio.tv.ui.search

import androidx.compose.ui.focus.FocusRequester
import com.telvevio.tv.data.VodKind
import com.telvevio.tv.ui.vod.VodViewModel
import kotlinx.coroutines.delay

/** Loads both VOD catalogues, then moves focus to the first keyboard key. */
internal suspend fun searchFocusEffect(
    vod: VodViewModel,
    firstKey: FocusRequester,
) {
    // Both catalogues must be loaded before searching, or movie and series results come back
    // empty.
    vod.ensureLoaded(VodKind.MOVIE, false)
    vod.ensureLoaded(VodKind.SERIES, false)
    // The short wait lets the keyboard get laid out first; asking for focus before the key is
    // attached throws, and runCatching swallows that.
    delay(40)
    runCatching { firstKey.requestFocus() }
}
