package com.telvevio.tv.ui

import androidx.compose.ui.input.key.key
import com.telvevio.tv.data.Channel
import com.telvevio.tv.data.GuideRow
import com.telvevio.tv.data.Program
import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlin.jvm.internal.Ref

/** True when [program] has started and still ends inside the channel's catch-up window. */
fun canCatchUp(row: GuideRow?, program: Program?, now: Instant): Boolean {
    // No row, no channel or no catch-up setting means no replay.
    val catchup = row?.channel?.catchup ?: return false
    // Programs that have not started yet cannot be replayed.
    if (program == null || program.start.isAfter(now)) return false
    // A program that ends at or before the earliest catch-up time has left the window.
    return program.end.isAfter(catchup.earliest(now))
}

/**
 * The key includes the name, so renaming a channel gives it a new key.
 */
fun favoriteKey(channel: Channel): String = "c:" + channel.id + "|" + channel.name

/**
 * Appends "No information" placeholders from [cursor] up to [until], split on whole hours,
 * advancing [cursor] as it goes.
 */
fun fillGaps(cursor: Ref.ObjectRef<Instant>, out: ArrayList<Program>, channelId: String, until: Instant) {
    // Nothing is added when the cursor is already at or after until; the caller sees the advanced
    // cursor through the Ref.
    while (cursor.element.isBefore(until)) {
        // Pieces end on whole hours. For example, 10:40 to 12:15 yields 10:40–11:00, 11:00–12:00
        // and 12:00–12:15.
        var next = cursor.element.truncatedTo(ChronoUnit.HOURS).plus(Duration.ofHours(1L))
        // The last piece is clamped so it ends exactly at until and never past it.
        if (!next.isBefore(until)) {
            next = until
        }
        // Placeholders are flagged isPlaceholder so they can be told apart from real guide
        // entries.
        out.add(Program(channelId, "No information", null, cursor.element, next, isPlaceholder = true))
        cursor.element = next
    }
}

/** Rounds [i] down to the previous full or half hour. */
fun floor30(i: Instant): Instant {
    // Truncation is on the UTC timeline, so in a zone offset by 5:45 the result falls on :15 or
    // :45 local time.
    val hour = i.truncatedTo(ChronoUnit.HOURS)
    // For example, 10:47 becomes 10:30 and 10:12 becomes 10:00.
    return if (Duration.between(hour, i).toMinutes() >= 30L) hour.plus(Duration.ofMinutes(30L)) else hour
}
