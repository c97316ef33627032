package com.telvevio.tv.data

import java.time.Instant

data class GuideRow(
    val channel: Channel,
    val programs: List<Program>,
) {
    /** List key for a row whose channel has no id. */
    val key: String get() = channel.streamUrl

    /**
     * Index of the program in progress at [time]. Falls back to the next upcoming program,
     * so the cursor lands on something sensible when `now` sits in a gap between listings.
     */
    fun indexAt(time: Instant): Int {
        // Start is inclusive and end exclusive, so a program ending exactly at time yields to the
        // one starting then.
        val current = programs.indexOfFirst { !time.isBefore(it.start) && time.isBefore(it.end) }
        if (current >= 0) return current
        val upcoming = programs.indexOfFirst { it.end.isAfter(time) }
        // With nothing current or upcoming, the cursor goes to the first program; an empty list
        // also returns 0, which is not a valid index.
        return if (upcoming >= 0) upcoming else 0
    }
}
