/*
 * Formats instants in the system default zone and locale, choosing 12- or 24-hour patterns from a
 * single flag. rememberTimeFormat reads that flag from the system setting and keeps one TimeFormat
 * per context.
 */
package com.telvevio.tv.ui

import android.text.format.DateFormat
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Shared time formatting, built from the 12/24h preference.
 */
class TimeFormat(val show24h: Boolean) {
    private val zone = ZoneId.systemDefault()
    /**
     * timeF includes the AM/PM marker in 12-hour mode, while clockF leaves it out and amPmF yields
     * only the marker. For 14:05 that gives "2:05 PM", "2:05" and "PM".
     */
    private val timeF = DateTimeFormatter.ofPattern(if (show24h) "H:mm" else "h:mm a", Locale.getDefault())
    val clockF: DateTimeFormatter = DateTimeFormatter.ofPattern(if (show24h) "H:mm" else "h:mm", Locale.getDefault())
    val amPmF: DateTimeFormatter = DateTimeFormatter.ofPattern("a", Locale.getDefault())
    // Full date (no times).
    private val dateF = DateTimeFormatter.ofPattern("EEEE, MMMM d", Locale.getDefault())
    private val shortDateF = DateTimeFormatter.ofPattern("EEE, MMM d", Locale.getDefault())

    /**
     * "Today" / "Tomorrow" / short date.
     */
    fun dayLabel(i: Instant, now: Instant): String {
        val day = i.atZone(zone).toLocalDate()
        val today = now.atZone(zone).toLocalDate()
        // Compares calendar dates in the zone, not 24-hour spans. With now at 23:50 and i at 00:10
        // the next day, the result is "Tomorrow".
        return when (day) {
            today -> "Today"
            today.plusDays(1) -> "Tomorrow"
            else -> i.atZone(zone).format(shortDateF)
        }
    }

    fun time(i: Instant): String = i.atZone(zone).format(timeF)
    fun range(start: Instant, end: Instant): String = "${time(start)} – ${time(end)}"
}

/** The time format that follows the system's 12/24-hour setting. */
@Composable
internal fun rememberTimeFormat(): TimeFormat {
    val context = LocalContext.current
    // Keyed on context, so the 24-hour setting is not re-read while the same context stays in
    // composition.
    return remember(context) { TimeFormat(DateFormat.is24HourFormat(context)) }
}
