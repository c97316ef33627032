package com.telvevio.tv.ui.vod

import com.telvevio.tv.data.Episode

/** What the player needs to play: the stream URL and where to write progress. */
data class PlayRequest(
    val key: String,
    val title: String,
    val subtitle: String?,
    val url: String,
    val startMs: Long,
    val posterUrl: String?,
    val backdropUrl: String?,
    val seriesKey: String? = null,
    /** Rest of the season, for auto-advance. */
    val upNext: List<Episode> = emptyList(),
)
