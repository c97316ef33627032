/*
 * Hosts the NagScheduler composable in a bare ComponentActivity and drives its top route,
 * simulating visits to the live player. A free-tier user must get no reminder before enough
 * session time. After three minutes of looper time one must appear, and a cooldown must then block
 * the next one until its stored time is moved back.
 */
package com.telvevio.tv.premium

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import com.telvevio.tv.NagScheduler
import com.telvevio.tv.ui.nav.Route
import com.telvevio.tv.ui.nav.Section
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NagSchedulerTest {
    private val looper get() = shadowOf(Looper.getMainLooper())
    private val top = mutableStateOf<Route>(Route.Home(Section.Live))
    private val showNag = mutableStateOf(false)

    /** Plays a channel, comes back to Home, and waits past the 700 ms delay. */
    private fun leavePlayer(): Boolean {
        top.value = Route.LivePlayer
        repeat(5) { looper.idleFor(Duration.ofMillis(20)) }
        top.value = Route.Home(Section.Live)
        repeat(5) { looper.idleFor(Duration.ofMillis(20)) }
        // 900 ms of real time passes the 700 ms delay; the looper is then idled so the result
        // reaches showNag.
        Thread.sleep(900)
        repeat(5) { looper.idleFor(Duration.ofMillis(20)) }
        // showNag is reset after reading so each call reports only its own reminder.
        return showNag.value.also { showNag.value = false }
    }

    @Test
    fun nagWaitsForSessionTimeThenKeepsItsCooldown() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val policy = NagPolicy(activity)
        val license = LicenseManager(activity)
        val premium = mutableStateOf(license.state.value)
        val previous = mutableStateOf<Route?>(null)
        // top.value is read inside setContent, so changing it recomposes NagScheduler with the new
        // route.
        activity.setContent { NagScheduler(policy, previous, showNag, premium, top.value)() }
        repeat(5) { looper.idleFor(Duration.ofMillis(20)) }

        assertEquals(Tier.FREE, premium.value.tier)
        assertEquals(false, leavePlayer())
        // Three minutes of looper time count as session time before the next visit.
        looper.idleFor(Duration.ofMinutes(3))
        assertEquals(true, leavePlayer())
        // A reminder was just shown, so the cooldown blocks this one.
        assertEquals(false, leavePlayer())
        // The cooldown runs on the wall clock: a reminder 21 minutes ago no longer blocks one.
        policy.prefs.edit().putLong("last_nag", System.currentTimeMillis() - 21 * 60_000L).apply()
        assertEquals(true, leavePlayer())
    }
}
