/*
 * Parses an in-memory playlist and checks the channels it yields. url-tvg keeps only the first of
 * its comma-separated URLs. The name after the attribute list may itself contain a comma. Catchup
 * attributes become a Catchup value. A blank name falls back to tvg-name, and #EXTGRP supplies a
 * group. A URL line with no #EXTINF before it adds no channel.
 */
package com.telvevio.tv.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class M3uParserTest {
    @Test
    fun readsChannelsGroupsAndCatchup() {
        val playlist = """
            #EXTM3U url-tvg="http://127.0.0.1/epg.xml, http://127.0.0.1/other.xml"
            #EXTINF:-1 tvg-id="news.uk" tvg-chno="7" tvg-logo="http://127.0.0.1/n.png" group-title="News" catchup="default" catchup-days="3" catchup-source="http://127.0.0.1/arc?s={utc}",News, One
            http://127.0.0.1/live/news.ts
            #EXTINF:-1 tvg-name="Film",
            #EXTGRP:Movies
            http://127.0.0.1/film.ts
            http://127.0.0.1/orphan.ts
        """.trimIndent()
        val result = M3uParser.parse(playlist.reader().buffered())

        assertEquals("http://127.0.0.1/epg.xml", result.epgUrlHint)
        assertEquals(2, result.channels.size)
        val news = result.channels[0]
        assertEquals("news.uk", news.id)
        assertEquals(7, news.number)
        assertEquals("News, One", news.name)
        assertEquals("News", news.group)
        assertEquals(Catchup(Catchup.Type.DEFAULT, 3, "http://127.0.0.1/arc?s={utc}"), news.catchup)
        val film = result.channels[1]
        assertEquals("Film", film.name)
        // Film has no tvg-chno; it is expected to get number 2 and order 1 from its place in the
        // list.
        assertEquals(2, film.number)
        assertEquals(1, film.order)
        assertEquals("Movies", film.group)
        assertNull(film.catchup)
    }
}
