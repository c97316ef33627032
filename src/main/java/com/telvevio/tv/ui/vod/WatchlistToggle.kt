package com.telvevio.tv.ui.vod

import com.telvevio.tv.data.Movie
import com.telvevio.tv.data.Series

/** Watchlist toggle of the detail screens: [classId] 4 for a movie, 5 for a series. */
internal class WatchlistToggle(
    private val model: VodViewModel,
    private val classId: Int,
    private val item: Any,
) : () -> Unit {
    /**
     * Any classId other than 4 casts to Series, so an item of another type throws
     * ClassCastException.
     */
    override fun invoke() {
        when (classId) {
            4 -> model.toggleFavorite(item as Movie)
            else -> model.toggleFavorite(item as Series)
        }
    }
}
