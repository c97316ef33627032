/*
 * Unit tests of SearchEngine.search over three SearchIndex objects, built on channel names, movie
 * titles and series titles, with a fixed now. Every programme made by row() spans now minus 15
 * minutes to now plus 45, so each one counts as airing. The cases cover accent folding, matching
 * words in any order, ranking by a title that starts with the query, matching by programme title,
 * and skipping filler programmes.
 */
package com.telvevio.tv.ui.search

import com.telvevio.tv.data.Channel
import com.telvevio.tv.data.GuideRow
import com.telvevio.tv.data.Movie
import com.telvevio.tv.data.Program
import com.telvevio.tv.data.Series
import com.telvevio.tv.data.VodItem
import java.time.Duration
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SearchTest {
    private val now = Instant.parse("2026-01-10T20:15:00Z")

    /**
     * Builds a row whose programmes all run from 20:00 to 21:00 UTC around the fixed now; each
     * pair's Boolean becomes isPlaceholder.
     */
    private fun row(name: String, vararg airing: Pair<String, Boolean>) = GuideRow(
        Channel(name, name.length, name, null, null, "http://127.0.0.1/$name", 0, null),
        airing.map { (title, filler) ->
            Program(name, title, null, now.minus(Duration.ofMinutes(15)), now.plus(Duration.ofMinutes(45)), isPlaceholder = filler)
        },
    )

    /**
     * A movie in the "Films" category with no year.
     */
    private fun movie(title: String) = Movie(title, title, null, year = null, category = "Films", streamUrl = "http://127.0.0.1/m")

    /** The indexes as the screen builds them: channel names, VOD titles. */
    private fun search(query: String, rows: List<GuideRow>, movies: List<VodItem>, series: List<VodItem> = emptyList()) =
        SearchEngine.search(
            query,
            SearchIndex(rows) { it.channel.name },
            SearchIndex(movies) { it.title },
            SearchIndex(series) { it.title },
            now,
        )

    @Test
    fun typedQueryFindsChannelsByNameOrProgrammeAndMoviesIgnoringAccents() {
        val rows = listOf(row("Cine Acción"), row("News 24", "Ação ao vivo" to false), row("Kids"))
        val movies = listOf(movie("Reação em Cadeia"), movie("Ação Total"), movie("Drama"))
        // The query "acao" has no accents, yet it must match "Ação" in titles and in a programme.
        val found = search("acao", rows, movies, listOf(Series("s1", "Ação e Reação", null, category = "S")))

        // Cine Acción folds to "cine accion", which does not contain "acao", so only News 24
        // matches, and only through its airing programme.
        assertEquals(listOf("News 24"), found.channels.map { it.row.channel.name })
        // The hit records the programme title that matched; its last value is true here, where
        // only the programme matched, and false in the next test, where the name matched as well.
        assertEquals(ChannelHit(rows[1], "Ação ao vivo", true), found.channels[0])
        // A title starting with the query ranks before one only containing it.
        assertEquals(listOf("Ação Total", "Reação em Cadeia"), found.movies.map { it.title })
        assertEquals(listOf("Ação e Reação"), found.series.map { it.title })
        // A two-word query with its accents folded finds the channel by name.
        assertEquals(listOf("Cine Acción"), search("cine accion", rows, movies).channels.map { it.row.channel.name })
    }

    @Test
    fun channelMatchingByNameAndProgrammeIsListedOnceAndFillerTitlesDoNotMatch() {
        // Music's only programme is filler, so its "Sport" title must not make the channel a hit.
        val rows = listOf(row("Sport TV", "Sport Live" to false), row("Music", "Sport" to true))
        val found = search("sport", rows, emptyList())
        // Sport TV matches both by name and by programme, but it appears as a single hit.
        assertEquals(listOf(ChannelHit(rows[0], "Sport Live", false)), found.channels)
        // Every word must occur in the name, in any order.
        assertEquals(1, search("tv sport", rows, emptyList()).channels.size)
        // "news" occurs nowhere in either row, so the two-word query finds nothing.
        assertEquals(0, search("sport news", rows, emptyList()).channels.size)
    }
}
