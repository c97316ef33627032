package com.telvevio.tv.ui.vod

/** What the top of the screen is about. Everything except [key] and [title]
 *  is optional. */
data class HeroData(
    val key: String,
    val eyebrow: String?,
    val title: String,
    val backdropUrl: String?,
    val posterUrl: String?,
    val year: String? = null,
    val rating: Double? = null,
    val runtime: String? = null,
    val genre: String? = null,
    val plot: String?,
    val progress: Float? = null,
    val progressLabel: String? = null,
)
