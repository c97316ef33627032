/*
 * Drives the premium screen in Robolectric against a mock server on the fixed port 8089. That
 * server answers /api/info with a price and a buy URL, and it refuses every other request. The
 * test binds LicenseManager's state flow into PremiumScreen and locates the Compose root in the
 * view tree. It then enters a key by clicking the on-screen buttons, which it finds through their
 * text in the semantics tree. Helpers advance the main looper in short steps and poll for text,
 * because network replies arrive off the main thread. stop() needs the test to have assigned
 * controller first.
 */
package com.telvevio.tv.premium

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import java.net.InetAddress
import java.time.Duration
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class PremiumScreenTest {
    private val server = MockWebServer()
    /**
     * Each request path, in arrival order; the test reads it to confirm that activation reached
     * the server.
     */
    private val seen = mutableListOf<String>()

    @Before
    fun start() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path.orEmpty()
                seen += path
                // The "$5" in this body becomes the price in the "Go Premium for $5" text that the
                // test waits for.
                if (path == "/api/info") return MockResponse().setBody("""{"price":"$5","buyUrl":"http://127.0.0.1/buy"}""")
                // The request body is parsed as JSON; optString returns an empty string when there
                // is no "key" field, so such a body gets "rate_limited".
                val key = JSONObject(request.body.readUtf8()).optString("key")
                // A key starting with "SBL-" gets "invalid" and any other key gets "rate_limited";
                // both replies carry ok false, so no key can succeed here.
                val reason = if (key.startsWith("SBL-")) "invalid" else "rate_limited"
                return MockResponse().setBody("""{"ok":false,"reason":"$reason"}""")
            }
        }
        // Binds the loopback address on port 8089 before any test builds its activity.
        server.start(InetAddress.getByName("127.0.0.1"), 8089)
    }

    /**
     * Assigned inside the test and torn down in stop(); a test that never sets it makes stop()
     * throw.
     */
    private lateinit var controller: ActivityController<ComponentActivity>

    /**
     * Destroys the screen and runs what it posted before the server goes: a callback that Compose's
     * dispatcher posts to the main looper and Robolectric then drops would stall the next test.
     */
    @After
    fun stop() {
        controller.pause().stop().destroy()
        idle()
        server.shutdown()
    }

    /**
     * The Compose root found in the decor view; every semantics query reads from it.
     */
    private lateinit var root: RootForTest

    /**
     * Passing true asks for the merged tree, so a button's label text and its click action can sit
     * on the same node.
     */
    private fun nodes() = root.semanticsOwner.getAllSemanticsNodes(true)
    /**
     * Keeps the nodes that have a Text entry exactly equal to t; nodes with no Text property yield
     * an empty list and never match.
     */
    private fun texts(t: String) = nodes().filter { n -> n.config.getOrElse(SemanticsProperties.Text) { emptyList() }.any { it.text == t } }
    private fun text(t: String) = texts(t).firstOrNull()
    /**
     * Waits for the text, then climbs from the first matching node through its parents to the
     * nearest node with OnClick, because the text can sit below the clickable node; firstNotNullOf
     * throws when no match has a clickable ancestor.
     */
    private fun click(t: String) {
        waitFor(t)
        texts(t).firstNotNullOf { n -> generateSequence(n) { it.parent }.firstOrNull { SemanticsActions.OnClick in it.config } }
            .config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }
    /**
     * Five 20 ms steps give 100 ms of looper time per call.
     */
    private fun idle() = repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }

    private fun waitFor(t: String) {
        // Up to 100 rounds of a 50 ms real sleep plus idle, about 5 s or more; it returns silently
        // on timeout, so the assertions that follow decide the outcome.
        repeat(100) { if (text(t) != null) return; Thread.sleep(50); idle() }
    }

    @Test
    fun typedKeyIsRefusedAndTierStaysFree() {
        // setup() runs the activity through create, start and resume before content is set.
        controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val activity = controller.get()
        val manager = LicenseManager(activity)
        activity.setContent {
            val state by manager.state.collectAsState()
            PremiumScreen(state, manager)
        }
        root = findRoot(activity.window.decorView)!!
        idle()
        waitFor("Go Premium for $5")
        click("Enter license key")
        // Twelve presses of the "7" key, each followed by its own wait and idle inside click().
        repeat(12) { click("7") }
        click("Activate")
        val refusal = "That key wasn't recognised. Check it against your purchase email."
        waitFor(refusal)
        assertTrue(text(refusal) != null)
        // The success text must be absent as well as the refusal being shown.
        assertEquals(null, text("Premium activated, thank you!"))
        assertEquals(Tier.FREE, manager.state.value.tier)
        // Checks that the refusal came from a server round trip, not only from local checks.
        assertTrue(seen.contains("/api/activate"))
    }

    /**
     * Depth-first search that returns the first view implementing RootForTest, or null when none
     * exists.
     */
    private fun findRoot(v: View): RootForTest? =
        v as? RootForTest ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findRoot(g.getChildAt(it)) } }
}
