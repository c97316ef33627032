package com.telvevio.tv.ui.vod

import android.os.Looper
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.telvevio.tv.data.ResumeEntry
import com.telvevio.tv.data.Source
import com.telvevio.tv.data.SourceStore
import com.telvevio.tv.data.SourceType
import com.telvevio.tv.data.VodKind
import com.telvevio.tv.ui.TimeFormat
import com.telvevio.tv.ui.theme.SableTheme
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.net.InetAddress
import java.time.Duration
import java.time.Instant

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h1080dp")
class VodHomeScreenTest {
    @OptIn(ExperimentalComposeUiApi::class)
    @Test fun moviesHomeShowsContinueWatchingAndACategoryRowEach() {
        val server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = when (request.requestUrl!!.queryParameter("action")) {
                "get_vod_categories" -> MockResponse().setBody("""[{"category_id":"1","category_name":"Action"},{"category_id":"2","category_name":"Drama"}]""")
                "get_vod_streams" -> MockResponse().setBody(
                    """[{"stream_id":1,"name":"Heat","category_id":"1","container_extension":"mkv"},{"stream_id":2,"name":"Rain","category_id":"2","container_extension":"mkv"}]""",
                )
                else -> MockResponse().setResponseCode(404)
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        val app = RuntimeEnvironment.getApplication()
        val store = SourceStore.get(app)
        store.saveSource(Source(SourceType.XTREAM, "", "", server.url("/").toString(), "u", "p"))
        // "m:1" matches stream_id 1 ("Heat"), so the Continue Watching row has an entry.
        store.setProgress(mapOf("m:1" to ResumeEntry("m:1", "Heat", null, null, null, "http://127.0.0.1/1.mkv", 60_000, 600_000, 1, null)))
        val vm = VodViewModel(app)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // The five callbacks are no-ops because nothing here is clicked.
        activity.setContent { SableTheme { VodHomeScreen(VodKind.MOVIE, vm, Instant.now(), TimeFormat(true), {}, {}, {}, {}, {}) } }
        // Waits up to 10 s for the catalog without asserting; the final containsAll reports a
        // timeout.
        val end = System.nanoTime() + Duration.ofSeconds(10).toNanos()
        while (!vm.state.value.movies.loaded && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
        val root = (activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as ViewRootForTest
        // Robolectric draws no frames, so the lazy rows are measured here.
        repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); root.measureAndLayoutForTest() }
        // Collects texts depth-first from the unmerged semantics tree.
        fun texts(n: SemanticsNode): List<String> =
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.children.flatMap { texts(it) }
        val shown = texts(root.semanticsOwner.rootSemanticsNode)
        // The server closes before the assertion, so a failed check does not leave it running.
        server.shutdown()
        // The message lists every text shown, to tell which row is missing.
        assertTrue(shown.toString(), shown.containsAll(listOf("Continue Watching", "Action", "Drama", "Heat", "Rain")))
    }
}
