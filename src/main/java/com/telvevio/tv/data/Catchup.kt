package com.telvevio.tv.data

import java.time.Duration
import java.time.Instant

/**
 * One channel's catch-up capability.
 *
 * - [DEFAULT] replay driven by a template URL (the { } placeholders).
 */
data class Catchup(
    val type: Type,
    /** How far back replay reaches, in days. */
    val days: Int,
    /** The catch-up template, if any. */
    val source: String? = null,
    /** The server's time zone, if given. */
    val serverZone: String? = null,
) {
    enum class Type { XTREAM, DEFAULT, APPEND, SHIFT }

    /** Earliest moment that can be replayed, given [now]. */
    fun earliest(now: Instant): Instant = now.minus(java.time.Duration.ofDays(days.toLong()))
}
