package com.telvevio.tv.data

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.text.Regex

/** Builds catch-up stream URLs. */
object CatchupUrls {

    /**
     * Groups: base, two credential segments, stream id without extension, optional extension; any
     * query or fragment is dropped.
     */
    val XTREAM_LIVE =
        Regex("^(.*)/live/([^/]+)/([^/]+)/([^/?#]+?)(?:\\.(\\w+))?(?:\\?.*)?$")
    val XTREAM_START = DateTimeFormatter.ofPattern("yyyy-MM-dd:HH-mm", Locale.US)

    /**
     * Expands the placeholders in a catch-up template for the span [start] until [end], with [now]
     * as the current time.
     */
    fun fill(template: String, start: Instant, end: Instant, now: Instant): String {
        val s = start.epochSecond
        val e = end.epochSecond
        val n = now.epochSecond
        val utc = start.atZone(ZoneOffset.UTC)
        fun two(v: Int) = "%02d".format(v)

        val named = mapOf(
            "{utcend}" to e.toString(), "\${end}" to e.toString(), "{end}" to e.toString(),
            "{utc}" to s.toString(), "\${start}" to s.toString(), "{start}" to s.toString(),
            "{lutc}" to n.toString(), "\${now}" to n.toString(), "{now}" to n.toString(),
            "\${timestamp}" to n.toString(), "{timestamp}" to n.toString(),
            "\${duration}" to (e - s).toString(), "{duration}" to (e - s).toString(),
            "\${offset}" to (n - s).toString(), "{offset}" to (n - s).toString(),
            "{Y}" to "%04d".format(utc.year), "{m}" to two(utc.monthValue), "{d}" to two(utc.dayOfMonth),
            "{H}" to two(utc.hour), "{M}" to two(utc.minute), "{S}" to two(utc.second),
        )
        var result = template
        // Formatted placeholders such as "{utc:yyyyMMdd}" first, then the plain names.
        FORMATTED.replace(result) { match ->
            val what = match.groupValues[1]
            val fmt = match.groupValues[2]
            val at = when (what) {
                "utc", "start" -> start
                "utcend", "end" -> end
                "lutc", "now", "timestamp" -> now
                else -> null
            }
            when {
                // Formatting is always done in UTC, never in serverZone.
                at != null -> DateTimeFormatter.ofPattern(fmt, Locale.US).format(at.atZone(ZoneOffset.UTC))
                else -> match.value
            }
        }.also { result = it }
        // Plain names are replaced in map order; "{utcend}" comes before "{end}" and "{utc}" so
        // longer names are not cut apart by shorter ones.
        for ((k, v) in named) result = result.replace(k, v)
        return result
    }

    /** End of the span from [start] that can be played: [end], but never past [now]. */
    fun playableEnd(end: Instant, start: Instant, now: Instant): Instant =
        if (end.isAfter(now)) now else end

    val FORMATTED = Regex("\\{(utc|start|utcend|end|lutc|now|timestamp):([^\\}]+)\\}")
}
