/*
 * Reads an XMLTV document from a stream in one pass and groups its programme entries by channel
 * id, using the caller's map from channel to a cut-off instant. A programme start tag resets the
 * per-programme state, its title, desc and category children fill it, and the programme end tag
 * decides whether to add it. Start and stop attributes go through parseTime, and each channel's
 * list is sorted by start before it is returned.
 */
package com.telvevio.tv.data

import android.util.Xml
import java.io.FilterInputStream
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import org.xmlpull.v1.XmlPullParser

/**
 * Streaming pull parser for XMLTV that keeps only programmes overlapping the windows and starting
 * before [until].
 */
internal object XmltvParser {
    /**
     * Covers only the fourteen-digit local date-time prefix; parseTime handles the offset after it
     * separately.
     */
    val baseFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss")

    fun parse(
        stream: FilterInputStream,
        windows: HashMap<String, Instant>,
        until: Instant,
    ): HashMap<String, ArrayList<Program>> {
        val parser = Xml.newPullParser().apply {
            // With namespaces off, tag names are compared as raw text; a null encoding lets the
            // parser detect it from the document.
            setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
            setInput(stream, null)
        }
        val byChannel = HashMap<String, ArrayList<Program>>()
        // State for the programme currently open, valid only between its start and end tags.
        var channel: String? = null
        var start: Instant? = null
        var end: Instant? = null
        var desc: String? = null
        var category: String? = null
        var title: String? = null
        var keep = false
        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                // nextText reads through a child's end tag, so the loop never sees that END_TAG;
                // only the first title, desc and category of a kept programme are used.
                XmlPullParser.START_TAG -> when (parser.name) {
                    "programme" -> {
                        channel = parser.getAttributeValue(null, "channel")
                        start = parseTime(parser.getAttributeValue(null, "start"))
                        end = parseTime(parser.getAttributeValue(null, "stop"))
                        desc = null
                        category = null
                        title = null
                        // Only programmes for channels present in the window map are collected.
                        keep = channel != null && windows.containsKey(channel)
                    }
                    "title" -> if (keep && title == null) title = parser.nextText()
                    "desc" -> if (keep && desc == null) desc = parser.nextText()
                    "category" -> if (keep && category == null) category = parser.nextText()
                }
                // windows.getValue cannot fail here, because keep is true only when the channel
                // key is present.
                XmlPullParser.END_TAG -> if (parser.name == "programme") {
                    val id = channel
                    val s = start
                    val e = end
                    // A programme is kept only if it ends after its channel's window instant and
                    // starts before until; missing or unparsable times drop it.
                    if (keep && id != null && s != null && e != null &&
                        e.isAfter(windows.getValue(id)) && s.isBefore(until)
                    ) {
                        // A missing or blank title becomes "Untitled"; the description is trimmed,
                        // and the category is stored as read.
                        byChannel.getOrPut(id) { ArrayList() }.add(
                            Program(
                                channelId = id,
                                title = title?.trim().orEmpty().ifEmpty { "Untitled" },
                                description = desc?.trim(),
                                start = s,
                                end = e,
                                category = category,
                            )
                        )
                    }
                    // Resetting here stops title or desc tags outside any programme from being
                    // picked up.
                    keep = false
                }
            }
            event = parser.next()
        }
        // Programmes are added in document order, so each channel's list is sorted by start before
        // it is returned.
        for (list in byChannel.values) if (list.size > 1) list.sortBy { it.start }
        return byChannel
    }

    /**
     * Takes fourteen digits plus an optional offset; "…000000 +0530" gives zone "+0530", which
     * becomes "+05:30". Input shorter than fourteen characters, or any parse error, gives null.
     */
    fun parseTime(raw: String?): Instant? {
        if (raw == null || raw.length < 14) return null
        return try {
            val date = LocalDateTime.parse(raw.substring(0, 14), baseFormat)
            val zone = raw.substring(14).trim()
            // An offset needs a sign and four digits, so a missing or shorter zone such as "Z" is
            // treated as UTC.
            val offset = if (zone.length >= 5) {
                ZoneOffset.of("${zone.substring(0, 3)}:${zone.substring(3, 5)}")
            } else ZoneOffset.UTC
            date.toInstant(offset)
        } catch (e: Exception) {
            null
        }
    }
}
