/*
 * Holds one movie's catalog data and its stream URL as an immutable VodItem; the non-overridden
 * fields exist only on movies.
 */
package com.telvevio.tv.data

/**
 * The key prefixes the id with "m:", so id "42" gives "m:42".
 */
data class Movie(
    val id: String,
    override val title: String,
    override val posterUrl: String?,
    override val backdropUrl: String? = null,
    override val plot: String? = null,
    override val year: String?,
    override val rating: Double? = null,
    override val genre: String? = null,
    override val category: String,
    val cast: String? = null,
    val director: String? = null,
    override val addedAt: Long? = null,
    val remoteId: String? = null,
    val durationMin: Int? = null,
    val streamUrl: String,
    val detailsLoaded: Boolean = false, // extra details fetched
) : VodItem { override val key get() = "m:$id" }
