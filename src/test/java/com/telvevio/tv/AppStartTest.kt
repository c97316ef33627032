/*
 * Launches MainActivity under Robolectric against a local MockWebServer and checks navigation and
 * playback recovery. The first test loads a one-channel playlist, sees the live guide, and walks
 * the route stack back until a double back finishes the activity. The second test fails a movie
 * stream and then restarts the activity to check that the movie's position is restored. The idle
 * helper advances the main looper in short steps and reads the Compose semantics tree to wait for
 * on-screen text.
 */
package com.telvevio.tv

import android.os.Looper
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.telvevio.tv.data.Source
import com.telvevio.tv.data.SourceStore
import com.telvevio.tv.data.SourceType
import com.telvevio.tv.playback.PlaybackManager
import com.telvevio.tv.ui.nav.Route
import com.telvevio.tv.ui.nav.Section
import com.telvevio.tv.ui.vod.PlayRequest
import java.net.InetAddress
import java.time.Duration
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val server = MockWebServer()

    @After
    fun tearDown() = server.shutdown()

    /**
     * Each of up to 200 rounds advances the looper clock by 20 ms and then sleeps 25 ms of real
     * time, so network threads can progress. On timeout it fails with the texts on screen. The
     * default condition returns after the first round.
     */
    private fun idle(activity: MainActivity, until: () -> Boolean = { true }) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (until()) return
            Thread.sleep(25)
        }
        throw AssertionError("timed out on ${texts(activity)}")
    }

    private fun texts(activity: MainActivity): List<String> {
        // Reaches the Compose root by taking the first child of the content view and then its
        // first child. It then collects the Text of every semantics node, depth first.
        val root = (activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as ViewRootForTest
        fun texts(n: SemanticsNode): List<String> =
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.children.flatMap { texts(it) }
        return texts(root.semanticsOwner.rootSemanticsNode)
    }

    @Test
    fun startsOnTheGuideAndBackWalksTheRouteStackThenADoubleBackExits() {
        // A single live channel named "News One" in group "News"; its stream URL is never fetched.
        server.enqueue(MockResponse().setBody("#EXTM3U\n#EXTINF:-1 tvg-chno=\"1\" group-title=\"News\",News One\nhttp://127.0.0.1/none.ts\n"))
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        // Clearing the shared instance makes SourceStore rebuild from this test's application
        // instead of reusing an earlier test's store.
        SourceStore.instance = null
        SourceStore.get(RuntimeEnvironment.getApplication())
            .saveSource(Source(SourceType.M3U, server.url("/list.m3u").toString(), "", "", "", ""))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle(activity) { "News One" in texts(activity) }
        assertEquals(listOf(Route.Home(Section.Live)), activity.nav.stack.value)
        // The assertion below expects these two calls to push Settings and then Sources on top of
        // Home.
        NavActions(activity, 0)()
        NavActions(activity, 2)()
        idle(activity)
        assertEquals(listOf(Route.Home(Section.Live), Route.Settings, Route.Sources), activity.nav.stack.value)
        // Each back press pops one route: first Sources, then Settings.
        activity.onBackPressedDispatcher.onBackPressed()
        activity.onBackPressedDispatcher.onBackPressed()
        idle(activity)
        assertEquals(listOf(Route.Home(Section.Live)), activity.nav.stack.value)
        // Back on the last route does not finish the activity; it only shows the exit hint.
        activity.onBackPressedDispatcher.onBackPressed()
        idle(activity) { "Press back again to exit" in texts(activity) }
        assertFalse(activity.isFinishing)
        // A second back press while the hint is showing finishes the activity.
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    /** A movie whose stream failed while the app was away is prepared again where it stopped. */
    @Test
    fun aMovieThatFailedWhileAwayResumesAtItsPosition() {
        // Every request gets a 404, so the movie's stream fails.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setResponseCode(404)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        SourceStore.instance = null
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val url = server.url("/movie/u/p/1.mp4").toString()
        // 90_000L is the value the player's position is expected to hold after the restart.
        activity.route(Route.VodPlayer(PlayRequest("m:1", "Movie", null, url, 90_000L, null, null)))
        val pm = PlaybackManager.get(activity)
        idle(activity) { pm.currentUrl == url && pm.state.value.error != null }
        // Pausing, stopping and restarting stands in for leaving the app and coming back.
        controller.pause().stop().restart()
        assertEquals(90_000L, pm.player.currentPosition)
        // The error again ends the spinner's endless animation, and the player screen's polling
        // ends with the activity, so neither holds up the next test's frames.
        idle(activity) { pm.state.value.error != null }
        // Destroying the activity ends the player screen's work before the next test.
        controller.pause().stop().destroy()
        idle(activity)
    }
}
