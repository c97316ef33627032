/*
 * Tests the data layer against a local server. GuideRepository builds channels and guide data from
 * M3U and Xtream sources, VodRepository builds movies, series and episodes, SourceStore keeps
 * state across instances, and CatchupUrls fills URL templates. One dispatcher answers from
 * `bodies`, keyed by the Xtream "action" query parameter when there is one and by path otherwise.
 * Anything without a body gets a 404, so each test fills in only the replies it needs.
 */
package com.telvevio.tv.data

import com.telvevio.tv.ui.GuideViewModel.SyncProgress
import java.net.InetAddress
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    private val server = MockWebServer()
    /** Reply bodies by Xtream action, else by path. */
    private val bodies = HashMap<String, String>()
    /**
     * The sync progress callback is ignored.
     */
    private val progress = SyncProgress { _, _ -> }
    private val base get() = "http://127.0.0.1:${server.port}"
    private val xtream get() = Source(SourceType.XTREAM, "", "", "127.0.0.1:${server.port}", "u", "p")
    private fun m3u(path: String) = Source(SourceType.M3U, "$base$path", "", "", "", "")

    @Before
    fun start() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val u = request.requestUrl!!
                val body = bodies[u.queryParameter("action") ?: u.encodedPath]
                return if (body == null) MockResponse().setResponseCode(404) else MockResponse().setBody(body)
            }
        }
        // Port 0 picks a free port. base and xtream are getters, so they read it only after start.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    @After
    fun stop() = server.shutdown()

    @Test
    fun m3uSourceGivesChannelsAndGuideGivesProgrammes() = runBlocking {
        // url-tvg points the guide at the local epg.xml. The expected channels exclude "Film",
        // whose URL path contains /movie/.
        bodies["/live.m3u"] = """
            #EXTM3U url-tvg="$base/epg.xml"
            #EXTINF:-1 tvg-id="one" group-title="News",One
            http://127.0.0.1/one.ts
            #EXTINF:-1,Film
            http://127.0.0.1/movie/film.mp4
        """.trimIndent()
        // XMLTV time stamps: 14 digits of UTC date and time followed by the zone offset.
        val fmt = DateTimeFormatter.ofPattern("yyyyMMddHHmmss Z").withZone(ZoneOffset.UTC)
        val now = Instant.now()
        fun prog(ch: String, from: Instant, title: String) = """<programme channel="$ch" start="${fmt.format(from)}" """ +
            """stop="${fmt.format(from.plus(Duration.ofHours(1)))}"><title>$title</title><desc> About </desc></programme>"""
        // Three programmes: one 60 hours ahead, one starting now, and one for a channel not in the
        // list. Only "Now On" is expected to remain, under "one".
        bodies["/epg.xml"] = "<tv>" + prog("one", now.plus(Duration.ofHours(60)), "Later") + prog("one", now, "Now On") +
            prog("other", now, "Elsewhere") + "</tv>"
        val repo = GuideRepository(RuntimeEnvironment.getApplication())
        val source = m3u("/live.m3u")

        val live = repo.fetchChannels(source, progress)
        assertEquals(listOf("One"), live.channels.map { it.name })
        assertEquals(listOf("News"), live.categories)
        val epg = repo.fetchEpg(source, progress, live)!!
        assertEquals(setOf("one"), epg.keys)
        // The description " About " is expected to come back trimmed.
        assertEquals(listOf("Now On" to "About"), epg.getValue("one").map { it.title to it.description })
    }

    @Test
    fun xtreamSourceGivesChannels() = runBlocking {
        // auth 1 and status Active make the login succeed. The listed output format and the server
        // timezone show up in the expected stream URL and catch-up.
        bodies["/player_api.php"] = """{"user_info":{"auth":1,"status":"Active","allowed_output_formats":["m3u8"]},
            "server_info":{"timezone":"Europe/London"}}"""
        bodies["get_live_categories"] = """[{"category_id":"5","category_name":"Sport"}]"""
        // The second stream has no stream_id and is expected to be dropped. The archive length "2"
        // is given as a string and expected as 2 days.
        bodies["get_live_streams"] = """[{"stream_id":42,"epg_channel_id":"sport.one","num":3,"name":"Sport One",
            "category_id":"5","tv_archive":1,"tv_archive_duration":"2"},{"name":"No id"}]"""

        val live = GuideRepository(RuntimeEnvironment.getApplication()).fetchChannels(xtream, progress)
        assertEquals(
            listOf(Channel("sport.one", 3, "Sport One", null, "Sport", "$base/live/u/p/42.m3u8", 0,
                Catchup(Catchup.Type.XTREAM, 2, serverZone = "Europe/London"))),
            live.channels,
        )
        // The guide hint is xmltv.php with the source's credentials.
        assertEquals("$base/xmltv.php?username=u&password=p", live.epgUrlHint)
    }

    @Test
    fun xtreamLoginRefusedIsReported() = runBlocking {
        // auth 0 is expected to surface as this readable login error.
        bodies["/player_api.php"] = """{"user_info":{"auth":0}}"""
        val error = runCatching { GuideRepository(RuntimeEnvironment.getApplication()).fetchChannels(xtream, progress) }.exceptionOrNull()
        assertEquals("Login failed. Check the server, username and password.", error?.message)
    }

    @Test
    fun xtreamMoviesAndSeriesLoad() = runBlocking {
        bodies["get_vod_categories"] = """[{"category_id":"1","category_name":"Action"}]"""
        // A 4-of-5 rating is expected as 8.0. "Heat (1995)" is split into title and year, and the
        // container extension mkv ends the stream URL.
        bodies["get_vod_streams"] = """[{"stream_id":7,"name":"Heat (1995)","rating_5based":4,"category_id":"1",
            "added":"1700000000","container_extension":"mkv"}]"""
        bodies["get_series_categories"] = "[]"
        // The first backdrop in the array and the year of releaseDate are expected.
        bodies["get_series"] = """[{"series_id":9,"name":"Show","backdrop_path":["http://127.0.0.1/b.jpg"],"releaseDate":"2019-05-01"}]"""
        // The episodes arrive out of order. "Show - S01E02 - " is expected to be stripped from the
        // title, and "00:42:10" to become 42 minutes. The Pilot has no info, so its duration is
        // expected to be null.
        bodies["get_series_info"] = """{"info":{"plot":"P"},"episodes":{"1":[{"id":"100","episode_num":2,
            "title":"Show - S01E02 - Second","info":{"duration":"00:42:10"}},{"id":"99","episode_num":1,"title":"Pilot"}]}}"""
        val repo = VodRepository()

        val movie = repo.load(xtream, VodKind.MOVIE).items.single() as Movie
        assertEquals(listOf("Heat", "1995", 8.0, "Action", 1700000000L, "$base/movie/u/p/7.mkv"),
            listOf(movie.title, movie.year, movie.rating, movie.category, movie.addedAt, movie.streamUrl))
        val series = repo.load(xtream, VodKind.SERIES).items.single() as Series
        // This series has no category_id and no categories are listed, so the expected category is
        // "Series".
        assertEquals(listOf("Show", "2019", "http://127.0.0.1/b.jpg", "Series"),
            listOf(series.title, series.year, series.backdropUrl, series.category))
        val episodes = repo.seriesDetails(series, xtream).episodes
        assertEquals(listOf("S1 E1 Pilot", "S1 E2 Second"), episodes.map { "${it.label} ${it.title}" })
        assertEquals(listOf(null, 42), episodes.map { it.durationMin })
        // Episode 100 has no container extension and is expected to default to mp4.
        assertEquals("$base/series/u/p/100.mp4", episodes[1].streamUrl)
    }

    @Test
    fun m3uMoviesAndSeriesLoad() = runBlocking {
        // The entries are sorted by group and name pattern. "Live One" is expected in neither
        // list, "Film (2020)" is expected as a movie, the SxxEyy entries are expected to group
        // into "Show", and "Special", which has no episode code, is expected as a series of its
        // own.
        bodies["/vod.m3u"] = """
            #EXTM3U
            #EXTINF:-1 group-title="Live",Live One
            http://127.0.0.1/one.ts
            #EXTINF:-1 group-title="Films",Film (2020)
            http://127.0.0.1/movie/film.mp4
            #EXTINF:-1 group-title="Shows",Show S01E02 - Second
            http://127.0.0.1/series/2.mkv
            #EXTINF:-1 group-title="Shows",Show S01E01 First
            http://127.0.0.1/series/1.mkv
            #EXTINF:-1 group-title="Shows",Special
            http://127.0.0.1/series/special.mkv
        """.trimIndent()
        val repo = VodRepository()
        val source = m3u("/vod.m3u")

        val movies = repo.load(source, VodKind.MOVIE)
        assertEquals(listOf("Film" to "2020"), movies.items.map { it.title to it.year })
        assertEquals(listOf("Films"), movies.categories)
        val series = repo.load(source, VodKind.SERIES).items.map { it as Series }
        assertEquals(
            listOf("Show" to listOf("S1 E1 First", "S1 E2 Second"), "Special" to listOf("S1 E1 Episode 1")),
            series.map { s -> s.title to s.episodes.map { "${it.label} ${it.title}" } },
        )
    }

    @Test
    fun sourceStoreKeepsStateAcrossInstances() {
        val app = RuntimeEnvironment.getApplication()
        val store = SourceStore(app)
        // The host has surrounding spaces and the password ends with a space. The expected value
        // trims only the host.
        store.saveSource(Source(SourceType.XTREAM, "", "", " 127.0.0.1:1 ", "u", "p "))
        store.toggleFavorite("m:1")
        val entry = ResumeEntry("e:5", "Show", null, "http://127.0.0.1/p.jpg", null, "http://127.0.0.1/5.mp4",
            60_000, 120_000, 1L, "s:9")
        store.setProgress(mapOf(entry.key to entry))
        // The expected list ["News", "film"] puts the newest first and trims entries. "News "
        // replaces "news" as a case-insensitive duplicate.
        listOf("news", "film", "News ").forEach(store::rememberSearch)

        val again = SourceStore(app)
        assertEquals(Source(SourceType.XTREAM, "", "", "127.0.0.1:1", "u", "p "), again.source.value)
        assertEquals(setOf("m:1"), again.favorites.value)
        assertEquals(mapOf(entry.key to entry), again.progress.value)
        assertEquals(listOf("News", "film"), again.recentSearches.value)
        again.clearRecentSearches()
        assertEquals(emptyList<String>(), SourceStore(app).recentSearches.value)
    }

    @Test
    fun catchupTemplateFillsDollarNames() {
        val start = Instant.ofEpochSecond(1000)
        // From the start at 1000 s, the end at +600 s gives duration 600 and the third instant at
        // +900 s gives offset 900.
        assertEquals("d=600&o=900", CatchupUrls.fill("d=\${duration}&o=\${offset}", start, start.plusSeconds(600), start.plusSeconds(900)))
    }
}
