package com.telvevio.tv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.State
import com.telvevio.tv.ui.LibraryInfo

/** Resets the VOD state when the playlist changes. */
class PlaylistChangeReset(
    private val activity: MainActivity,
    private val lastPlaylistAt: MutableLongState,
    private val library: State<LibraryInfo>,
) {
    // Wipe the in-memory VOD state whenever the user switches to a different playlist
    // (library.playlistAt changes), then remember the current playlist's timestamp.
    @Composable
    operator fun invoke() {
        LaunchedEffect(library.value.playlistAt) {
            // Zero means no playlist has been seen, so the first value recorded after launch never
            // wipes VOD state.
            if (lastPlaylistAt.longValue > 0L && library.value.playlistAt != lastPlaylistAt.longValue) {
                activity.vod.reset()
            }
            // This runs on every key change, including the first, so later comparisons use the
            // newest playlist timestamp.
            lastPlaylistAt.longValue = library.value.playlistAt
        }
    }
}
