/*
 * Drives SearchScreen from end to end, using a mock server that returns one playlist for every
 * path. The playlist holds two live channels and two entries in a Films group. GuideViewModel and
 * VodViewModel load it, and the test types a query by clicking on-screen keys, checks the channel
 * and film results and plays a channel. It then checks that the recent search was written by
 * reopening SourceStore. Semantics helpers force measure and layout after each looper step, so
 * nodes from recomposition can be found.
 */
package com.telvevio.tv.ui.search

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import com.telvevio.tv.data.Channel
import com.telvevio.tv.data.Source
import com.telvevio.tv.data.SourceStore
import com.telvevio.tv.data.SourceType
import com.telvevio.tv.playback.PlaybackManager
import com.telvevio.tv.ui.GuideViewModel
import com.telvevio.tv.ui.TimeFormat
import com.telvevio.tv.ui.theme.SableTheme
import com.telvevio.tv.ui.vod.VodViewModel
import java.net.InetAddress
import java.time.Duration
import java.time.Instant
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The class runs with a 960 by 540 dp screen qualifier.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp")
@OptIn(ExperimentalComposeUiApi::class)
class SearchScreenTest {
    private val server = MockWebServer()
    /**
     * Set once the content is shown; idle() and every query read it, so none of them may run
     * earlier.
     */
    private lateinit var root: RootForTest

    @After fun tearDown() = server.shutdown()

    /**
     * Depth-first search for the first view implementing RootForTest.
     */
    private fun findRoot(v: View): RootForTest? =
        v as? RootForTest ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findRoot(g.getChildAt(it)) } }

    /**
     * Each of the five steps advances the looper by 20 ms and then lays out the root, so new
     * composition is in the semantics tree before it is read.
     */
    private fun idle() = repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); root.measureAndLayoutForTest() }
    /**
     * Pairs every text in the merged tree with the node that carries it.
     */
    private fun texts() = root.semanticsOwner.getAllSemanticsNodes(true)
        .flatMap { n -> n.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text to n } }
    /**
     * Up to 200 rounds of a 25 ms sleep plus idle, about 5 s, then fails with the list of texts
     * that are visible.
     */
    private fun node(t: String): SemanticsNode {
        repeat(200) { texts().firstOrNull { it.first == t }?.let { return it.second }; Thread.sleep(25); idle() }
        throw AssertionError("no \"$t\" in ${texts().map { it.first }}")
    }
    private fun click(t: String) {
        // Climbs from the text node to its nearest clickable ancestor; first() throws when there
        // is none.
        generateSequence(node(t)) { it.parent }.first { SemanticsActions.OnClick in it.config }
            .config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    @Test
    fun typedQueryShowsChannelAndMovieAndRecentSearchesAreKept() {
        // Started before the playlist is built, because the stream URLs embed the server's random
        // port.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        val playlist = (
            "#EXTM3U\n#EXTINF:-1 tvg-id=\"sport\" group-title=\"Sport\",Sport One\n${server.url("/live/sport.ts")}\n" +
                "#EXTINF:-1 tvg-id=\"news\",News One\n${server.url("/live/news.ts")}\n" +
                "#EXTINF:-1 group-title=\"Films\",Sport Movie (2020)\n${server.url("/movie/u/p/5.mp4")}\n" +
                "#EXTINF:-1 group-title=\"Films\",Drama (2021)\n${server.url("/movie/u/p/6.mp4")}\n"
        )
        // Every path, including /list.m3u, returns this same playlist.
        server.dispatcher = object : Dispatcher() { override fun dispatch(request: RecordedRequest) = MockResponse().setBody(playlist) }
        SourceStore.instance = null
        // Resets the store and player singletons, as in the other screen tests, so this test
        // starts from empty state.
        PlaybackManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        val app = RuntimeEnvironment.getApplication()
        // M3U source with no guide URL, so the channels have no programme data.
        SourceStore.get(app).saveSource(Source(SourceType.M3U, server.url("/list.m3u").toString(), "", "", "", ""))
        val guide = GuideViewModel(app)
        val vod = VodViewModel(app)
        val played = mutableListOf<Channel>()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // The last callback records each channel the screen asks to play.
        activity.setContent { SableTheme { SearchScreen(guide, vod, Instant.now(), TimeFormat(true), {}, {}, {}, { played += it }) } }
        root = findRoot(activity.window.decorView)!!
        // The empty-query prompt confirms that the screen is composed before typing starts.
        node("Type to search channels, movies and series.")

        "sport".forEach { click(it.toString()) }
        node("sport")
        // The film is expected to be shown as "Sport Movie", without the "(2020)" that is in its
        // playlist name.
        node("Sport Movie")
        click("1  Sport One")
        assertEquals(listOf("Sport One"), played.map { it.name })

        // Clearing the singleton makes get() build a new store, so the check reads persisted
        // searches rather than the in-memory flow.
        SourceStore.instance = null
        assertEquals(listOf("sport"), SourceStore.get(app).recentSearches.value)
        // Five backspaces remove the five letters of "sport", which brings back the empty-query
        // view with the recent list.
        repeat(5) { click("⌫") }
        node("Recent searches")
        click("Clear recent searches")
        node("Type to search channels, movies and series.")
        // Another fresh store, so clearing is checked against persisted data.
        SourceStore.instance = null
        assertTrue(SourceStore.get(app).recentSearches.value.isEmpty())
    }
}
