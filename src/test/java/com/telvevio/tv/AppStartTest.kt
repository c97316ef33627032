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
import com.telvevio.tv.ui.nav.Route
import com.telvevio.tv.ui.nav.Section
import java.net.InetAddress
import java.time.Duration
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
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

    private fun idle(activity: MainActivity, until: () -> Boolean = { true }) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (until()) return
            Thread.sleep(25)
        }
        throw AssertionError("timed out on ${texts(activity)}")
    }

    private fun texts(activity: MainActivity): List<String> {
        val root = (activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as ViewRootForTest
        fun texts(n: SemanticsNode): List<String> =
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.children.flatMap { texts(it) }
        return texts(root.semanticsOwner.rootSemanticsNode)
    }

    @Test
    fun startsOnTheGuideAndBackWalksTheRouteStackThenADoubleBackExits() {
        server.enqueue(MockResponse().setBody("#EXTM3U\n#EXTINF:-1 tvg-chno=\"1\" group-title=\"News\",News One\nhttp://127.0.0.1/none.ts\n"))
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        SourceStore.instance = null
        SourceStore.get(RuntimeEnvironment.getApplication())
            .saveSource(Source(SourceType.M3U, server.url("/list.m3u").toString(), "", "", "", ""))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle(activity) { "News One" in texts(activity) }
        assertEquals(listOf(Route.Home(Section.Live)), activity.nav.stack.value)
        NavActions(activity, 0)()
        NavActions(activity, 2)()
        idle(activity)
        assertEquals(listOf(Route.Home(Section.Live), Route.Settings, Route.Sources), activity.nav.stack.value)
        activity.onBackPressedDispatcher.onBackPressed()
        activity.onBackPressedDispatcher.onBackPressed()
        idle(activity)
        assertEquals(listOf(Route.Home(Section.Live)), activity.nav.stack.value)
        activity.onBackPressedDispatcher.onBackPressed()
        idle(activity) { "Press back again to exit" in texts(activity) }
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
