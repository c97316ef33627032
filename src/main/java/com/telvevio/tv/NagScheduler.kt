package com.telvevio.tv

import android.os.SystemClock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.telvevio.tv.premium.NagPolicy
import com.telvevio.tv.premium.PremiumState
import com.telvevio.tv.premium.Tier
import com.telvevio.tv.ui.nav.Route
import kotlinx.coroutines.delay

/** Decides on each route change whether to show the premium nag. */
class NagScheduler(
    private val nagPolicy: NagPolicy,
    private val previousTop: MutableState<Route?>,
    private val showNag: MutableState<Boolean>,
    private val premium: State<PremiumState>,
    private val top: Route,
) {
    @Composable
    operator fun invoke() {
        LaunchedEffect(top) {
            val p = nagPolicy.prefs
            // Route change bookkeeping (untracked): remember the route we're leaving; hide the modal
            // whenever we're not on Home or a movie/series detail — so it clears the moment playback
            // starts.
            val prev = previousTop.value
            previousTop.value = top
            // This hide runs before the null and tier checks, so the nag closes on a player or
            // other screen even for premium users and on the first route.
            if (top !is Route.Home && top !is Route.MovieDetail && top !is Route.SeriesDetail) showNag.value = false
            // The first route after launch has no predecessor and never triggers a nag.
            if (prev == null) return@LaunchedEffect
            if (premium.value.tier != Tier.FREE) return@LaunchedEffect
            // Only leaving a player for a non-player route, or switching between Home sections, counts.
            val prevPlay = prev is Route.LivePlayer || prev is Route.VodPlayer
            val curPlay = top is Route.LivePlayer || top is Route.VodPlayer
            val leftPlayForMenu = (prevPlay && !curPlay)
            val changedBrowseSection =
                prev is Route.Home && top is Route.Home && prev.section != top.section
            if (!leftPlayForMenu && !changedBrowseSection) return@LaunchedEffect
            // openedAt is compared against elapsedRealtime, so it must come from the same
            // monotonic clock.
            val sessionOk = SystemClock.elapsedRealtime() - nagPolicy.openedAt > 180_000L   // ~3 min this open
            val sinceLastNag = System.currentTimeMillis() - p.getLong("last_nag", 0L)
            // A negative gap (clock moved back) does not block the nag.
            val cooldownOk = sinceLastNag > 20L * 60_000L || sinceLastNag < 0L
            if (sessionOk && cooldownOk) {
                // If the route changes during this delay the effect is cancelled, so no timestamp
                // is written and no nag is shown.
                delay(700)                                               // short delay before showing
                // The cooldown timestamp is stored before the modal shows, so a new nag is counted
                // even if it is dismissed at once.
                p.edit().putLong("last_nag", System.currentTimeMillis()).apply()
                showNag.value = true
            }
        }
    }
}
