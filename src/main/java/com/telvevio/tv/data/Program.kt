/*
 * Models one EPG event and reports whether an instant falls inside its time window and how far
 * through it that instant is.
 */
package com.telvevio.tv.data

import java.time.Instant

/** Un evento de EPG. */
data class Program(
    val channelId: String,
    val title: String,
    val description: String?,
    val start: Instant,
    val end: Instant,
    val category: String? = null,
    val isPlaceholder: Boolean = false,
) {
    /**
     * Start is inclusive and end exclusive, so now == start counts as airing and now == end does
     * not.
     */
    fun isAiring(now: Instant): Boolean = !now.isBefore(start) && now.isBefore(end)
    fun progress(now: Instant): Float {
        val total = end.epochSecond - start.epochSecond
        // A zero or negative length returns 0 rather than dividing by zero.
        if (total <= 0) return 0f
        // Seconds are truncated, and the result is clamped, so 90 s into a 60 s program gives 1.5
        // and returns 1.
        return ((now.epochSecond - start.epochSecond).toFloat() / total).coerceIn(0f, 1f)
    }
}
