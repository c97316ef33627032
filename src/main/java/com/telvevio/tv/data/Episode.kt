/*
 * Holds episode metadata and its stream URL, with a derived key and display label.
 */
package com.telvevio.tv.data

/** One playable episode. */
data class Episode(
    val id: String,
    val season: Int,
    val number: Int,
    val title: String,
    val plot: String?,
    val stillUrl: String?,
    val durationMin: Int?,
    val streamUrl: String,
) {
    val key: String get() = "e:$id"

    /**
     * Season 2, episode 5 gives "S2 E5".
     */
    val label: String get() = "S${season} E${number}"
}
