// Stand-in for the TV (screen and remote): runs the real SableApp and MainActivity under
// Robolectric on a 1920x1080 television display, with the stand-in server of stubs/server running
// on 127.0.0.1:8089, plays a script of remote keys, typed text and waits, and saves a screenshot
// after each step. Run it with the command in README.md ("Start"); it is not part of the tests.
package com.telvevio.tv.launcher

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ImageDecoder
import android.graphics.Rect
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.Choreographer
import android.view.Gravity
import android.view.InputDevice
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.WindowManagerGlobal
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.test.platform.app.InstrumentationRegistry
import com.telvevio.tv.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.InputDeviceBuilder
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowViewRootImpl

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
class TvLauncher {
    private val out = File(System.getProperty("tv.out", "target/tv"))
    private var step = 0
    private lateinit var remote: InputDevice
    private var focused: View? = null

    @OptIn(ExperimentalComposeUiApi::class)
    @Test
    fun run() {
        val script = System.getProperty("tv.script")?.let { File(it).readText() } ?: System.getProperty("tv.keys", "wait 3")
        val server = startServer()
        try {
            out.mkdirs()
            // As on a device, the app's temporary files (Coil's disk cache among them) go to its own cache directory.
            System.setProperty("java.io.tmpdir", RuntimeEnvironment.getApplication().cacheDir.path)
            // The TV's graphics are set up before any app runs: one image decoded on the main thread first,
            // so the app's first decodes on several threads at once do not race to set up the native runtime.
            val boot = File(out, "boot.png")
            boot.outputStream().use { Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
            ImageDecoder.decodeBitmap(ImageDecoder.createSource(boot))
            boot.delete()
            // A TV has no touch screen: its window starts out of touch mode, so buttons take the focus.
            InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
            // A TV draws a frame when the display is due for one, not back to back (an endless animation
            // would never let the script go on): frames fall due as idle() lets time pass.
            ShadowChoreographer.setPaused(true)
            // Robolectric gives each frame that falls due to the display receiver made first: made here, the
            // main thread's comes before the one the video player makes on its own thread.
            Choreographer.getInstance()
            // Robolectric draws no frames: the layout that the draw of each frame does comes here, before it,
            // in the activity's window and in each dialog's.
            ViewRootForTest.onViewCreatedCallback = { root -> root.view.viewTreeObserver.addOnPreDrawListener { root.measureAndLayoutForTest(); true } }
            val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
            val activity = controller.get()
            // The remote: a real (not virtual) D-pad device, so text fields let its arrows move the focus on.
            remote = InputDeviceBuilder.newBuilder().setId(1).setName("TV remote").setSources(REMOTE).build()
            // As on a TV, the window's first layout out of touch mode gives the app's view the focus.
            idle(2000)
            shot("start")
            // One command a line (or separated by ';'): "key NAME [N]" presses a remote key
            // (KEYCODE_NAME, N times), "text STRING" types characters, "wait SECONDS" lets time
            // pass, "shot NAME" saves an extra screenshot. Lines starting with # are skipped.
            for (raw in script.split('\n', ';').map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
                val word = raw.substringBefore(' ')
                val arg = raw.substringAfter(' ', "")
                when (word) {
                    "key" -> repeat(arg.substringAfter(' ', "1").toInt()) {
                        val code = KeyEvent.keyCodeFromString("KEYCODE_" + arg.substringBefore(' ').uppercase())
                        press(code)
                    }
                    "text" -> KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(arg.toCharArray())
                        ?.forEach { windows().last().dispatchKeyEvent(it); idle(50) }
                    "wait" -> idle((arg.toDouble() * 1000).toLong())
                    "shot" -> Unit
                    else -> error("Unknown command: $raw")
                }
                idle(300)
                shot(if (word == "shot") arg else raw)
                if (activity.isFinishing) { println("The app finished."); break }
            }
        } finally {
            server.destroy()
        }
    }

    private fun press(code: Int) {
        val t = SystemClock.uptimeMillis()
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP))
            // A held key sends one down and one up with the same timestamp, and never the repeats
            // a real remote sends.
            windows().last().dispatchKeyEvent(KeyEvent(t, t, action, code, 0, 0, remote.id, 0, 0, REMOTE).also { shadowOf(it).setDevice(remote) })
        idle(150)
    }

    /** Lets [ms] of time pass a frame at a time: what falls due in each runs, with at most one frame, and coroutines that wait on real time can run. */
    private fun idle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        do {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16))
            focusTop()
            startedActivities()
            Thread.sleep(16)
        } while (System.currentTimeMillis() < end)
    }

    /** The app's windows that are showing, bottom to top: the activity's, then each dialog's above it. */
    private fun windows() = WindowManagerGlobal.getInstance().windowViews.filter { it.visibility == View.VISIBLE }

    /** As on a TV, the topmost window has the window focus, and the remote's keys go to it. */
    private fun focusTop() {
        val top = windows().last()
        if (top === focused) return
        focused?.takeIf { it.isAttachedToWindow }?.let { Shadow.extract<ShadowViewRootImpl>(it.parent).callWindowFocusChanged(false) }
        Shadow.extract<ShadowViewRootImpl>(top.parent).callWindowFocusChanged(true)
        focused = top
    }

    /** Prints what the app starts outside itself; on the "install unknown apps" screen, the TV's user allows the app. */
    private fun startedActivities() {
        val app = RuntimeEnvironment.getApplication()
        generateSequence { shadowOf(app).nextStartedActivity }.forEach {
            println("Started: $it")
            // On a real TV the user decides on this screen. Here the permission is granted as soon
            // as the screen opens, and never refused.
            if (it.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES) shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        }
    }

    private fun shot(name: String) {
        val views = windows()
        val bitmap = Bitmap.createBitmap(views[0].width, views[0].height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        for (view in views) {
            // As the window manager does, a dialog dims what lies below it and is placed by its gravity.
            val params = view.layoutParams as WindowManager.LayoutParams
            if (params.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) canvas.drawColor(Color.argb(params.dimAmount, 0f, 0f, 0f))
            val at = Rect().also { Gravity.apply(params.gravity, view.width, view.height, Rect(0, 0, bitmap.width, bitmap.height), params.x, params.y, it) }
            canvas.save()
            canvas.translate(at.left.toFloat(), at.top.toFloat())
            view.draw(canvas)
            canvas.restore()
        }
        val file = File(out, "%02d-%s.png".format(step++, name.replace(Regex("[^A-Za-z0-9]+"), "_").take(40)))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $file")
    }

    private companion object { const val REMOTE = InputDevice.SOURCE_KEYBOARD or InputDevice.SOURCE_DPAD }

    private fun startServer(): Process {
        val process = ProcessBuilder("java", "stubs/server/StubServer.java", "8089").redirectErrorStream(true).start()
        val reader = process.inputStream.bufferedReader()
        while (true) {
            val line = reader.readLine() ?: error("The stand-in server did not start")
            println(line)
            if (line.startsWith("Stand-in server on")) break
        }
        Thread { reader.forEachLine { println("[server] $it") } }.apply { isDaemon = true }.start()
        return process
    }
}
