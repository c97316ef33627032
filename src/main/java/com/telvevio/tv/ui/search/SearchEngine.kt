/*
 * Matches a typed query against prebuilt indexes of channels, movies and series and returns ranked
 * results. The query is normalized the same way the index names were, then split into tokens, and
 * each indexed name is scored, with lower scores sorting first. Channels are ranked twice: once by
 * name and once by the programme airing now. Name hits come first, programme-only hits follow, and
 * the combined list is capped at 40.
 */
package com.telvevio.tv.ui.search

import com.telvevio.tv.data.GuideRow
import com.telvevio.tv.data.Movie
import com.telvevio.tv.data.Series
import com.telvevio.tv.data.VodItem
import java.text.Normalizer
import java.time.Instant

/** Ranqueamento: nome começa com a busca > prefixo de palavra > contém (todos os tokens). */
object SearchEngine {
    val marks = Regex("\\p{Mn}+")
    val spaces = Regex("\\s+")

    fun normalize(s: String): String =
        Normalizer.normalize(s, Normalizer.Form.NFD)
            .replace(marks, "").lowercase().replace(spaces, " ").trim()

    /** Score menor = melhor. null = não casa (algum token ausente). */
    fun score(name: String, qn: String, tokens: List<String>): Int? {
        // Every token must appear somewhere in the name. For example, tokens [bbc, news] reject
        // "bbc world".
        if (tokens.any { it !in name }) return null
        if (name.startsWith(qn)) return 0
        if (name.split(' ').any { it.startsWith(tokens.first()) }) return 1
        return 2
    }

    fun <T> rank(limit: Int, qn: String, tokens: List<String>, index: SearchIndex<T>): List<T> =
        index.items.indices
            .mapNotNull { i -> score(index.normalized[i], qn, tokens)?.let { it to index.items[i] } }
            .sortedBy { it.first }
            .take(limit)
            .map { it.second }

    /**
     * Channels match on their name first, then on the programme airing at [now]; movies and
     * series on their title.
     */
    fun search(
        query: String,
        channels: SearchIndex<GuideRow>,
        movies: SearchIndex<VodItem>,
        series: SearchIndex<VodItem>,
        now: Instant,
    ): SearchResults {
        val qn = normalize(query)
        val tokens = qn.split(' ')
        // Placeholder programmes are skipped. A channel with nothing airing yields null and is
        // indexed under an empty name.
        fun airing(row: GuideRow) = row.programs.firstOrNull { it.isAiring(now) && !it.isPlaceholder }?.title
        val byName = rank(40, qn, tokens, channels)
        // Rows already matched by name are dropped by identity, so a channel appears at most once.
        val byProgram = rank(40, qn, tokens, SearchIndex(channels.items) { airing(it).orEmpty() })
            .filter { row -> byName.none { it === row } }
        return SearchResults(
            query = query,
            channels = (byName.map { ChannelHit(it, airing(it), false) } +
                byProgram.map { ChannelHit(it, airing(it), true) }).take(40),
            movies = rank(40, qn, tokens, movies).filterIsInstance<Movie>(),
            series = rank(40, qn, tokens, series).filterIsInstance<Series>(),
        )
    }
}
