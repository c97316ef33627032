/*
 * Holds the guide screen's state as one immutable value; rows is the filtered view of allRows, and
 * the cursor and playing indices point into rows.
 */
package com.telvevio.tv.ui

import com.telvevio.tv.data.Channel
import com.telvevio.tv.data.GuideRow
import com.telvevio.tv.data.Program

import java.time.Instant

/**
 * Defaults for windowStart and now are evaluated again on each construction that leaves them out.
 */
data class GuideUiState(
    val loading: Boolean = true,
    val error: String? = null,
    val needsSource: Boolean = false,
    val allRows: List<GuideRow> = emptyList(),     // Whole playlist
    val rows: List<GuideRow> = emptyList(),         // After filtering
    val filter: ChannelFilter = ChannelFilter.All,
    val favorites: Set<String> = emptySet(),
    val selectedRow: Int = 0,                       // Guide cursor
    val selectedProgram: Int = 0,
    val windowStart: Instant = floor30(Instant.now()),
    val now: Instant = Instant.now(),
    val playingRow: Int = -1,                       // Into [rows]; -1 = no channel
    val digitBuffer: String = "",                   // Digits being typed
    val catchupFrom: Instant? = null,               // Non-null when watching catch-up
    val pausedAt: Instant? = null,                  // Instant when paused
    val groups: List<String> = emptyList(),         // User groups
    val providerCategories: List<Pair<String, Int>> = emptyList(),
) {
    /**
     * Yields null when playingRow is -1 or past the end of rows.
     */
    val playingChannel: Channel? get() = rows.getOrNull(playingRow)?.channel
    /**
     * Both lookups use getOrNull, so an out-of-range row or program index gives null instead of
     * throwing.
     */
    val selected: Program? get() = rows.getOrNull(selectedRow)?.programs?.getOrNull(selectedProgram)

    fun isFavorite(row: GuideRow) = favoriteKey(row.channel) in favorites
}
