/*
 * Tests SeriesDetailScreen against a mock server that chooses its reply from the "action" query
 * parameter. It returns series categories, a one-series list, or, for any other action, episode
 * data with two episodes in season 1 and one in season 2. A stored progress entry for episode e:2
 * lets the screen offer a resume. The test loads the series catalogue, renders the screen, and
 * clicks Resume, Season 2 and then Return. It checks the two play requests that come out,
 * including the queue built after the resumed episode.
 */
package com.telvevio.tv.ui.vod

import android.os.Looper
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.telvevio.tv.data.ResumeEntry
import com.telvevio.tv.data.Series
import com.telvevio.tv.data.Source
import com.telvevio.tv.data.SourceStore
import com.telvevio.tv.data.SourceType
import com.telvevio.tv.data.VodKind
import com.telvevio.tv.ui.TimeFormat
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.net.InetAddress
import java.time.Duration
import java.time.Instant

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h1080dp")
@OptIn(ExperimentalComposeUiApi::class)
class DetailScreensTest {
    private val server = MockWebServer()
    private lateinit var root: ViewRootForTest

    @After fun tearDown() = server.shutdown()

    /**
     * Repeats a 20 ms looper step, a layout pass once root is set and a 10 ms real sleep, until
     * the condition holds or 5 s of real time pass; the default condition stops after one pass,
     * and a timeout does not fail.
     */
    private fun idle(until: () -> Boolean = { true }) {
        val end = System.nanoTime() + Duration.ofSeconds(5).toNanos()
        do { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); if (::root.isInitialized) root.measureAndLayoutForTest(); Thread.sleep(10) } while (!until() && System.nanoTime() < end)
    }

    /**
     * Depth-first list over the merged tree, so clickable rows carry their children's texts.
     */
    private fun nodes(n: SemanticsNode = root.semanticsOwner.rootSemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { nodes(it) }
    private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }
    private fun texts() = nodes().flatMap { it.texts() }
    private fun click(text: String) {
        // Clicks the first clickable node that carries the text; first() throws if none does.
        nodes().first { SemanticsActions.OnClick in it.config && text in it.texts() }.config[SemanticsActions.OnClick].action!!()
        idle()
    }

    /** A series with two seasons; its episode S1 E2 has a saved point, so the screen offers to resume it. */
    @Test fun seriesDetailShowsSeasonsResumesAndPlaysTheNextEpisode() {
        // Any action other than the two catalogue actions, including the episode request, gets the
        // same episode JSON.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody(
                when (request.requestUrl!!.queryParameter("action")) {
                    "get_series_categories" -> """[{"category_id":"7","category_name":"Shows"}]"""
                    "get_series" -> """[{"series_id":9,"name":"Show","category_id":"7"}]"""
                    else -> """{"episodes":{"1":[{"id":"1","season":1,"episode_num":1,"title":"Pilot","container_extension":"mp4"},""" +
                        """{"id":"2","season":1,"episode_num":2,"title":"Second","container_extension":"mp4"}],""" +
                        """"2":[{"id":"3","season":2,"episode_num":1,"title":"Return","container_extension":"mp4"}]}}"""
                },
            )
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val store = SourceStore.get(activity.application)
        // An Xtream source whose server is the mock server's root URL, with user "u" and password
        // "p".
        store.saveSource(Source(SourceType.XTREAM, "", "", server.url("/").toString(), "u", "p"))
        // Progress for e:2 at 120_000 out of 600_000, linked to "s:9", the id of the one series;
        // the first play request is expected to start at this position.
        store.setProgress(mapOf("e:2" to ResumeEntry("e:2", "Show", null, null, null, "", 120_000, 600_000, 1, "s:9")))
        val vm = VodViewModel(activity.application)
        vm.ensureLoaded(VodKind.SERIES)
        // Waits for the series catalogue to load before the screen is built from its single item.
        idle { vm.state.value.series.loaded }
        val played = mutableListOf<PlayRequest>()
        // Instant.EPOCH is passed as the current time, and every play request is collected in
        // order.
        activity.setContent { SeriesDetailScreen(vm.state.value.series.catalog!!.items.single() as Series, vm, Instant.EPOCH, TimeFormat(true), played::add) }
        root = (activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as ViewRootForTest
        // Waits until episode details have loaded and the episodes are listed.
        idle { "Second" in texts() }
        // The failure message includes the visible texts and the loaded details, to help diagnose
        // a failure.
        assertTrue(texts().toString() + vm.state.value.details, texts().containsAll(listOf("Season 1", "Season 2", "Pilot", "Second")))
        click("\u25b6  Resume S1 E2")
        click("Season 2")
        click("Return")
        // Resume starts at the saved 120000 ms, and the episode picked from the list starts at 0.
        assertEquals(listOf(120_000L, 0L), played.map { it.startMs })
        // After S1 E2 the queue holds e:3, the first episode of season 2, so it crosses into the
        // next season.
        assertEquals(listOf("e:3"), played[0].upNext.map { it.key })
        // nextAfter for the resumed request must give the same URL that clicking Return played.
        assertEquals(vm.nextAfter(played[0])!!.url, played[1].url)
    }
}
