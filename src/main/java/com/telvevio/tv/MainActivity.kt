package com.telvevio.tv

import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.media3.common.Player
import com.telvevio.tv.data.SourceStore
import com.telvevio.tv.data.VodItem
import com.telvevio.tv.playback.PlaybackManager
import com.telvevio.tv.premium.LicenseManager
import com.telvevio.tv.premium.NagPolicy
import com.telvevio.tv.ui.GuideViewModel
import com.telvevio.tv.ui.nav.NavViewModel
import com.telvevio.tv.ui.nav.Route
import com.telvevio.tv.ui.vod.VodViewModel
import com.telvevio.tv.update.UpdateViewModel

/**
 * Single Activity hosting the Compose UI and driving playback across start/stop.
 */
class MainActivity : ComponentActivity() {

    /**
     * Activity-scoped view models outlive configuration recreation, so state held in them isn't
     * rebuilt when onCreate runs again.
     */
    internal val nav: NavViewModel by viewModels()
    internal val guide: GuideViewModel by viewModels()
    internal val vod: VodViewModel by viewModels()
    val updates: UpdateViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keep the screen on while the activity is in front.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        val sourceStore = SourceStore.get(this)
        val licenses = LicenseManager.get(this)
        val nag = NagPolicy(this)
        // Periodic update checks start only on a fresh launch (not on recreation), and only once
        // the update URL has been configured.
        if (savedInstanceState == null && !BuildConfig.UPDATE_URL.contains("YOUR-SITE")) updates.startPeriodicChecks()
        // The stores and policy are fetched once per onCreate and passed into the composition, so
        // composables share the same instances.
        setContent {
            MainActivityOnCreateContent(this, store = sourceStore, license = licenses, nagPolicy = nag)
        }
    }

    /** Opens [route] over the current screen. */
    fun route(route: Route) {
        nav.push(route)
    }

    /** Leaves the screen on top, as Back does. */
    fun goBack() {
        nav.back()
    }

    fun openVod(item: VodItem) = ItemActions(this, 0)(item)

    fun checkForUpdates() = NavActions(this, 3)()

    override fun onStart() {
        super.onStart()
        // Returning to the app: resume what's cued, or prepare it again if the player errored
        // or went idle.
        val pm = PlaybackManager.get(this)
        // With nothing cued there is nothing to resume, so returning to the app does nothing.
        val url = pm.currentUrl ?: return
        val p = pm.player
        // An error or idle state means a plain play() would not restart output, so the stream must
        // be prepared again.
        val broken = p.playerError != null || p.playbackState == Player.STATE_IDLE
        // A fresh prepare starts a movie or episode where it stopped, and a live stream at 0.
        if (broken) pm.play(startPositionMs = if (nav.stack.value.last() is Route.VodPlayer) p.currentPosition else 0L, url = url, force = true)
        else pm.player.play()
    }

    override fun onStop() {
        super.onStop()
        // Leaving the app: pause playback; onStart resumes it.
        PlaybackManager.get(this).player.pause()
    }
}
