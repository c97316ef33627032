/*
 * Tests GuideViewModel against a loopback mock server that serves an M3U playlist and an XMLTV
 * guide, with guide times set relative to the current hour. setUp clears the SourceStore and
 * PlaybackManager singletons and saves an M3U source pointing at the server. It then builds a
 * fresh view model and waits until both channel rows exist and guide data has been merged into
 * them. The tests then read vm.state, call the view model's navigation and playback methods, or
 * render GuideScreen and read its semantics text. await is the one way the tests wait for
 * background loading: it alternates looper idling with short real sleeps.
 */
package com.telvevio.tv.ui

import android.os.Looper
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.telvevio.tv.data.CategoryKind
import com.telvevio.tv.data.CategoryPrefs
import com.telvevio.tv.data.Source
import com.telvevio.tv.data.SourceStore
import com.telvevio.tv.data.SourceType
import com.telvevio.tv.playback.PlaybackManager
import com.telvevio.tv.playback.PlaybackState
import com.telvevio.tv.ui.guide.GuideScreen
import com.telvevio.tv.ui.theme.SableTheme
import java.net.InetAddress
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.flow.update
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GuideViewModelTest {
    private val server = MockWebServer()
    /**
     * The current instant truncated to the whole UTC hour, so "now" always falls in hour 0 to 1;
     * with a base of 14:00, Morning News runs 13:00 to 14:00, Midday News 14:00 to 15:00 and The
     * Match 13:00 to 16:00.
     */
    private val base = Instant.now().truncatedTo(ChronoUnit.HOURS)
    private lateinit var vm: GuideViewModel

    /**
     * Formats base plus the given number of hours as a UTC XMLTV timestamp with a literal "+0000"
     * offset; at(-1) is the hour before base.
     */
    private fun at(hours: Long) = DateTimeFormatter.ofPattern("yyyyMMddHHmmss +0000")
        .format(base.plus(Duration.ofHours(hours)).atZone(ZoneOffset.UTC))

    private fun programme(ch: String, from: Long, to: Long, title: String) =
        """<programme channel="$ch" start="${at(from)}" stop="${at(to)}"><title>$title</title></programme>"""

    @Before
    fun setUp() {
        server.dispatcher = object : Dispatcher() {
            // Serves the playlist and the guide by exact path and returns 404 for anything else;
            // only News One carries catch-up attributes, with an archive template under /arc that
            // takes start and end times.
            override fun dispatch(request: RecordedRequest) = when (request.path) {
                "/list.m3u" -> MockResponse().setBody(
                    """
                    #EXTM3U
                    #EXTINF:-1 tvg-id="news" tvg-chno="7" group-title="News" catchup="default" catchup-days="2" catchup-source="${server.url("/arc")}/{utc}-{utcend}.ts",News One
                    ${server.url("/live/news.ts")}
                    #EXTINF:-1 tvg-id="sport" tvg-chno="12" group-title="Sport",Sport One
                    ${server.url("/live/sport.ts")}
                    """.trimIndent(),
                )
                "/guide.xml" -> MockResponse().setBody(
                    "<tv>" + programme("news", -1, 0, "Morning News") + programme("news", 0, 1, "Midday News") +
                        programme("sport", -1, 2, "The Match") + "</tv>",
                )
                else -> MockResponse().setResponseCode(404)
            }
        }
        // Port 0 picks a free port, so the playlist and source URLs are built from server.url
        // after start.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        // Both singletons are cleared so that each test builds its store and player from scratch;
        // PlaybackManager's field is private, hence the reflection.
        SourceStore.instance = null
        PlaybackManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        val app = RuntimeEnvironment.getApplication()
        SourceStore.get(app).saveSource(
            Source(SourceType.M3U, server.url("/list.m3u").toString(), server.url("/guide.xml").toString(), "", "", ""),
        )
        vm = GuideViewModel(app)
        // Waits for two rows with Midday News already in the first row, which shows that the
        // guide, not only the playlist, has been applied.
        await { it.rows.size == 2 && it.rows[0].programs.any { p -> p.title == "Midday News" } }
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * Up to 400 rounds of idle, check and a 25 ms real sleep, about 10 s, then fails with the last
     * state in the message.
     */
    private fun await(done: (GuideUiState) -> Boolean) {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done(vm.state.value)) return
            Thread.sleep(25)
        }
        fail("timed out at ${vm.state.value}")
    }

    @Test
    fun showsChannelsAndProgrammesFromPlaylistAndGuide() {
        val s = vm.state.value
        assertEquals(listOf("News One", "Sport One"), s.rows.map { it.channel.name })
        // The starting selection is expected to be the programme airing at base on the first row.
        assertEquals("Midday News", s.selected?.title)
        assertTrue(s.rows[1].programs.any { it.title == "The Match" })
        // Pairs of group name and channel count, taken from the group-title attributes.
        assertEquals(listOf("News" to 1, "Sport" to 1), s.providerCategories)
    }

    @Test
    fun guideScreenShowsTheChannels() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // Uses an empty PlaybackState and no-op callbacks, so only the rows from the view model
        // reach the screen.
        activity.setContent { SableTheme { GuideScreen(vm, vm.state.value, PlaybackState(), {}, {}, {}, {}) } }
        repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }
        // Relies on the Compose view being the first child of the content view's first child.
        val root = (activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as ViewRootForTest
        // Gathers text from this node and, recursively, from all its children.
        fun texts(n: SemanticsNode): List<String> =
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.children.flatMap { texts(it) }
        val shown = texts(root.semanticsOwner.rootSemanticsNode)
        assertTrue(shown.toString(), "News One" in shown && "Sport One" in shown)
    }

    @Test
    fun typedDigitsJumpToTheChannel() {
        // Digits 1 then 2 form 12, the tvg-chno of Sport One.
        vm.digit(1, false)
        vm.digit(2, false)
        // 1.5 s of looper time lets the typed number commit and clear; the empty digitBuffer below
        // shows that it has been consumed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        assertEquals("Sport One", vm.state.value.rows[vm.state.value.selectedRow].channel.name)
        assertEquals("", vm.state.value.digitBuffer)
    }

    @Test
    fun favouriteLandsInFavouritesGroup() {
        // Moves the selection to the second row, Sport One, before toggling, so that channel
        // becomes the favourite.
        vm.moveVertical(1)
        assertEquals(true, vm.toggleFavorite(false))
        // Lets any work posted by the toggle run before the filter is applied.
        shadowOf(Looper.getMainLooper()).idle()
        vm.setFilter(ChannelFilter.Favorites)
        assertEquals(listOf("Sport One"), vm.state.value.rows.map { it.channel.name })
    }

    @Test
    fun pastProgrammeOnCatchupChannelPlaysItsArchiveUrl() {
        // Moves one programme earlier on News One, from Midday News to Morning News; true means
        // the move happened.
        assertTrue(vm.moveHorizontal(-1))
        val past = vm.state.value.selected!!
        assertEquals("Morning News", past.title)
        // Marks the selected row as playing by writing _state directly, which watchFrom is then
        // called with.
        vm._state.update { it.copy(playingRow = it.selectedRow) }
        assertTrue(vm.watchFrom(past.start))
        val url = vm.playback.player.currentMediaItem!!.localConfiguration!!.uri.toString()
        // The archive URL must start with /arc/ followed by the programme's start in epoch seconds
        // and a dash, which is the {utc} part of the template filled in.
        assertTrue(url, url.startsWith(server.url("/arc/${past.start.epochSecond}-").toString()))
    }

    @Test
    fun hiddenCategoryLeavesTheGuideGroups() {
        // Hides the News group for live channels through the store; the view model is expected to
        // pick this up on its own and rebuild.
        SourceStore.get(RuntimeEnvironment.getApplication()).saveCategoryPrefs(CategoryKind.LIVE, CategoryPrefs(hidden = setOf("News")))
        await { it.groups == listOf("Sport") }
        assertEquals(listOf("Sport One"), vm.state.value.rows.map { it.channel.name })
    }

    @Test
    fun savedCopyIsShownAtTheNextStart() {
        // With the server gone, a new store and view model can only show rows from data saved
        // during setUp's load.
        server.shutdown()
        SourceStore.instance = null
        vm = GuideViewModel(RuntimeEnvironment.getApplication())
        await { it.rows.size == 2 }
        assertEquals("Midday News", vm.state.value.selected?.title)
    }
}
