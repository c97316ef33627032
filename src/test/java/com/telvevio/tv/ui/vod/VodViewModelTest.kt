package com.telvevio.tv.ui.vod

import android.os.Looper
import com.telvevio.tv.data.ResumeEntry
import com.telvevio.tv.data.Series
import com.telvevio.tv.data.Source
import com.telvevio.tv.data.SourceStore
import com.telvevio.tv.data.SourceType
import com.telvevio.tv.data.VodKind
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.time.Duration
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class VodViewModelTest {
    private val server = MockWebServer()
    private lateinit var vm: VodViewModel
    /** Holds every answer to the user "slow" until a test opens it. */
    private val slowPanel = CountDownLatch(1)

    /** A small Xtream panel: two movie categories, one series with two seasons. */
    private val panel = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            val url = request.requestUrl!!
            // This blocks the server's dispatch thread, not the test thread, so the test can keep
            // going while the request hangs.
            if (url.queryParameter("username") == "slow") slowPanel.await()
            val body = when (url.queryParameter("action")) {
                "get_vod_categories" -> """[{"category_id":"1","category_name":"Action"},{"category_id":"2","category_name":"Drama"}]"""
                "get_vod_streams" -> (1..4).joinToString(",", "[", "]") {
                    """{"stream_id":$it,"name":"Movie $it (2020)","category_id":"${1 + it % 2}","container_extension":"mkv"}"""
                }
                "get_series_categories" -> """[{"category_id":"7","category_name":"Shows"}]"""
                "get_series" -> """[{"series_id":9,"name":"Show","category_id":"7"}]"""
                "get_series_info" -> {
                    // An episode id is the series id followed by its own: series 9, episode 3
                    // gives "93". Season "2" is listed before "1", so the test checks that the app
                    // sorts the seasons.
                    fun ep(id: Int, s: Int, n: Int) = """{"id":"${url.queryParameter("series_id")}$id","season":$s,"episode_num":$n,"title":"Ep $id","container_extension":"mp4"}"""
                    """{"info":{"plot":"A show"},"episodes":{"2":[${ep(3, 2, 1)}],"1":[${ep(1, 1, 1)},${ep(2, 1, 2)}]}}"""
                }
                else -> return MockResponse().setResponseCode(404)
            }
            return MockResponse().setBody(body)
        }
    }

    /**
     * Every test gets a fresh port and a saved source with user "u".
     */
    @Before fun setUp() {
        server.dispatcher = panel
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        val app = RuntimeEnvironment.getApplication()
        SourceStore.get(app).saveSource(Source(SourceType.XTREAM, "", "", server.url("/").toString(), "u", "p"))
        vm = VodViewModel(app)
    }

    @After fun tearDown() = server.shutdown()

    /**
     * Runs the main looper until the condition holds or 10 s pass, then asserts it, so a timeout
     * fails here.
     */
    private fun await(what: () -> Boolean) {
        val end = System.nanoTime() + Duration.ofSeconds(10).toNanos()
        while (!what() && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(what())
    }

    private fun openShow(): Series {
        vm.ensureLoaded(VodKind.SERIES)
        await { vm.state.value.series.loaded }
        val listed = vm.state.value.series.catalog!!.items.single() as Series
        vm.ensureDetails(listed)
        await { vm.state.value.details.containsKey(listed.key) }
        // resolve gives the series with its fetched details (seasons, episodes, plot).
        return vm.state.value.resolve(listed) as Series
    }

    @Test fun moviesHomeShowsOneRowPerCategory() {
        vm.ensureLoaded(VodKind.MOVIE)
        await { vm.state.value.movies.loaded }
        val rows = homeRows(VodKind.MOVIE, vm.state.value).map { it as HomeRow.Posters }
        assertEquals(listOf("Action", "Drama"), rows.map { it.title })
        assertEquals(listOf("Movie 2", "Movie 4"), rows[0].items.map { it.title })
        val base = server.url("/").toString().trimEnd('/')
        // Movie URLs take the form base/movie/user/pass/stream_id.extension; items[0] is stream 1,
        // "mkv".
        assertEquals("$base/movie/u/p/1.mkv", vm.movieRequest(vm.state.value.movies.catalog!!.items[0] as com.telvevio.tv.data.Movie, true).url)
    }

    /** The catalog of a source switched away from mid-load is dropped, so the new source's one is fetched. */
    @Test fun switchingSourceMidLoadFetchesTheNewSourcesCatalog() {
        val panelUrl = server.url("/").toString()
        vm.store.saveSource(Source(SourceType.XTREAM, "", "", panelUrl, "slow", "p"))
        // The view model must see the "slow" source before loading starts.
        shadowOf(Looper.getMainLooper()).idle()
        vm.ensureLoaded(VodKind.MOVIE)
        // The movie request is now stuck in the latch.
        await { server.requestCount > 0 }
        vm.store.saveSource(Source(SourceType.XTREAM, "", "", panelUrl, "u", "p"))
        // Switching the source must end the load without waiting for the stuck answer.
        await { !vm.state.value.movies.loading }
        slowPanel.countDown()
        // Releases the stuck answer and gives its late result about 1 s to arrive.
        repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        vm.ensureLoaded(VodKind.MOVIE)
        await { vm.state.value.movies.loaded }
        // User "u" in the URL shows the "slow" catalog was discarded. panelUrl already ends with
        // '/'.
        assertEquals("${panelUrl}movie/u/p/1.mkv", (vm.state.value.movies.catalog!!.items[0] as com.telvevio.tv.data.Movie).streamUrl)
    }

    @Test fun seriesOpensWithTwoSeasons() {
        val show = openShow()
        assertEquals(listOf(1, 2), show.seasons)
        assertEquals(listOf("S1 E1", "S1 E2", "S2 E1"), show.episodes.map { it.label })
        assertEquals("A show", show.plot)
    }

    @Test fun resumedEpisodeAndTheNextOne() {
        val show = openShow()
        // The episodes come ordered S1 E1, S1 E2, S2 E1.
        val (e1, e2, e3) = show.episodes
        vm.store.setProgress(mapOf(e2.key to ResumeEntry(e2.key, show.title, null, null, null, e2.streamUrl, 120_000, 600_000, 1, show.key)))
        await { vm.state.value.progress.containsKey(e2.key) }

        val resumed = vm.episodeRequest(show, e2, resume = true)
        assertEquals(120_000L, resumed.startMs)
        assertEquals(e2.streamUrl, resumed.url)
        assertEquals(show.key, resumed.seriesKey)
        assertEquals(listOf(e3), resumed.upNext)
        // From the first episode, up-next is the rest of the show in order.
        assertEquals(listOf(e2, e3), vm.episodeRequest(show, e1, resume = true).upNext)

        val next = vm.nextAfter(resumed)!!
        assertEquals(e3.key, next.key)
        assertEquals(e3.streamUrl, next.url)
        assertEquals(0L, next.startMs)
        // The subtitle is the label and the title, joined by a middle dot with two spaces on each
        // side.
        assertEquals("S2 E1  ·  Ep 3", next.subtitle)
        // The last episode has nothing after it.
        assertEquals(null, vm.nextAfter(next))
    }
}
