/*
 * Holds one query's channel, movie and series hits; the defaults form an empty result.
 */
package com.telvevio.tv.ui.search

import com.telvevio.tv.data.Movie
import com.telvevio.tv.data.Series

data class SearchResults(
    val query: String = "",
    val channels: List<ChannelHit> = emptyList(),
    val movies: List<Movie> = emptyList(),
    val series: List<Series> = emptyList(),
)
