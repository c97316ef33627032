package com.telvevio.tv.data

/**
 * Episode tag parsed out of an on-disk filename: the show, its season and episode numbers, and
 * whatever text remains.
 *
 * @param rest what's left of the filename after the episode tag.
 */
internal data class EpisodeName(
    val show: String,
    val season: Int,
    val episode: Int,
    val rest: String,
)
