/*
 * Renders a primary SableButton that calls toast.show("Saved") next to a ToastHost, then works
 * through the merged semantics tree. It checks that there is a single clickable node and that
 * "Saved" is absent before the click and shown after it. It then checks that "Saved" is gone after
 * two seconds of real time.
 */
package com.telvevio.tv.ui.components

import android.os.Looper
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.telvevio.tv.ui.theme.SableTheme
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ToastHostTest {
    /**
     * Ten 20 ms steps, 200 ms of looper time per call.
     */
    private fun idle() = repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }

    @Test
    fun buttonShowsToastThatClearsItselfAfterAWhile() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            SableTheme {
                val toast = rememberToast()
                Column {
                    SableButton("Save", { toast.show("Saved") }, primary = true)
                    ToastHost(toast)
                }
            }
        }
        idle()
        // The Compose root is taken as the first child of the content view's first child.
        val root = (activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup)
            .getChildAt(0) as ViewRootForTest
        // Depth-first list of this node and all of its descendants.
        fun nodes(n: SemanticsNode = root.semanticsOwner.rootSemanticsNode): List<SemanticsNode> =
            listOf(n) + n.children.flatMap { nodes(it) }
        fun texts() = nodes().flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.map { it.text }

        // Exactly one clickable node is expected: the button itself.
        val buttons = nodes().filter { SemanticsActions.OnClick in it.config }
        assertEquals(1, buttons.size)
        assertFalse("Saved" in texts())
        buttons[0].config[SemanticsActions.OnClick].action!!()
        idle()
        assertTrue("Saved" in texts())
        // This wait is real wall-clock time, not looper time; the idle that follows adds only 200
        // ms of looper time.
        Thread.sleep(2000)
        idle()
        assertFalse("Saved" in texts())
    }
}
