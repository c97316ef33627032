package com.telvevio.tv.ui

import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

/** Minute ticker: advances "now", moves the window along when it was showing
 *  the current half hour, and rolls the selection past a just-ended program. */
internal suspend fun GuideViewModel.startClock() {
    var delayMs = msUntilNextMinute(Instant.now())
    while (true) {
        delay(delayMs)
        val now = Instant.now()
        _state.update { s ->
            var ns = s.copy(now = now)
            // Compares against the old "now", so the window only follows the clock when it was
            // showing the current half hour.
            val newStart = floor30(s.now)
            if (s.windowStart == newStart) ns = ns.copy(windowStart = floor30(now))
            val sel = s.selected
            // Moves the selection only when the selected program was airing and has now ended.
            if (sel != null && sel.isAiring(s.now) && !sel.end.isAfter(now)) {
                ns = ns.copy(selectedProgram = s.rows[s.selectedRow].indexAt(now))
            }
            ns
        }
        delayMs = msUntilNextMinute(Instant.now())
    }
}

/** Milliseconds until just past the next full minute. */
private fun msUntilNextMinute(now: Instant): Long =
    Duration.between(now, now.truncatedTo(ChronoUnit.MINUTES).plusSeconds(60L)).toMillis() + 50
