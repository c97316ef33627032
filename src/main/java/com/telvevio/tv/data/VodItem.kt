/*
 * A read-only view shared by catalogue entries. kind comes from the runtime type, so every VodItem
 * that is not a Movie counts as SERIES.
 */
package com.telvevio.tv.data

sealed interface VodItem {
    val addedAt: Long?

    val backdropUrl: String?

    val category: String

    val genre: String?

    val key: String

    val plot: String?

    val posterUrl: String?

    val rating: Double?

    val title: String

    val year: String?

    val kind: VodKind get() = if (this is Movie) VodKind.MOVIE else VodKind.SERIES
}

/** "movie" or "series", for messages. */
val VodKind.short: String get() = if (this == VodKind.MOVIE) "movie" else "series"
