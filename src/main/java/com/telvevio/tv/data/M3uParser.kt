/*
 * Reads an M3U playlist one line at a time. The #EXTM3U header supplies the guide URL hint. Each
 * #EXTINF line, plus an optional #EXTGRP line, sets pending attributes, a name and a group. The
 * next non-directive line is taken as the stream URL and turns that pending state into a Channel.
 * The pending state is cleared after every URL line, so a URL with no preceding #EXTINF is
 * skipped. Catch-up settings come from the same attributes.
 */
package com.telvevio.tv.data

import java.io.BufferedReader

/** Minimal #EXTM3U / #EXTINF parser. Tolerant of the attribute variance seen in the wild. */
object M3uParser {
    class Result(val channels: ArrayList<Channel>, val epgUrlHint: String?) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Result) return false
            return channels == other.channels && epgUrlHint == other.epgUrlHint
        }

        /**
         * Combines the same two fields that equals compares, so equal results hash alike.
         */
        override fun hashCode() = 31 * channels.hashCode() + (epgUrlHint?.hashCode() ?: 0)

        override fun toString() = "Result(channels=$channels, epgUrlHint=$epgUrlHint)"
    }

    /**
     * Matches key="value" pairs: keys are letters, digits, underscores or hyphens, and values
     * cannot contain a double quote.
     */
    private val attrRegex = Regex("""([\w-]+)="([^"]*)"""")

    /**
     * Keys are lowercased so lookups ignore case; when a key repeats, the later value wins.
     */
    private fun attributes(line: String): Map<String, String> =
        attrRegex.findAll(line).associate { it.groupValues[1].lowercase() to it.groupValues[2] }

    fun parse(reader: BufferedReader): Result {
        val channels = ArrayList<Channel>()
        var epgUrlHint: String? = null
        var pendingAttrs: Map<String, String>? = null
        var pendingName = ""
        var pendingGroup: String? = null

        reader.lineSequence().forEach { raw ->
            val line = raw.trim()
            when {
                line.isEmpty() -> Unit
                line.startsWith("#EXTM3U") -> {
                    val attrs = attributes(line)
                    // Only the first of a comma-separated list of URLs is kept, and a blank result
                    // becomes null.
                    epgUrlHint = (attrs["url-tvg"] ?: attrs["x-tvg-url"])?.split(',')?.firstOrNull()?.trim()
                        ?.ifEmpty { null }
                }
                line.startsWith("#EXTINF") -> {
                    pendingAttrs = attributes(line)
                    // The display name is the text after the first comma past the attributes, so a
                    // comma inside an attribute value or inside the name itself is harmless.
                    pendingName = line.substring((attrRegex.findAll(line).lastOrNull()?.range?.last ?: 0) + 1)
                        .substringAfter(',', "").trim()
                }
                line.startsWith("#EXTGRP:") -> pendingGroup = line.substringAfter(':').trim()
                line.startsWith("#") -> Unit // other directives (#EXTVLCOPT etc.) — ignored
                else -> {
                    // A stream URL line.
                    val attrs = pendingAttrs
                    if (attrs != null) {
                        // Fallbacks use channels.size + 1, the 1-based position of the new
                        // channel; for example, the third channel without tvg-chno gets number 3.
                        val name = pendingName.ifEmpty { attrs["tvg-name"] ?: "Channel ${channels.size + 1}" }
                        val number = attrs["tvg-chno"]?.toIntOrNull() ?: (channels.size + 1)
                        channels += Channel(
                            id = attrs["tvg-id"]?.ifBlank { null } ?: "ch-${channels.size + 1}-${name.hashCode()}",
                            number = number,
                            name = name,
                            logoUrl = attrs["tvg-logo"]?.ifBlank { null },
                            group = attrs["group-title"]?.ifBlank { null } ?: pendingGroup,
                            streamUrl = line,
                            order = channels.size,
                            catchup = catchupFrom(attrs, line),
                        )
                    }
                    // The reset runs even when no #EXTINF came first, so a group from #EXTGRP
                    // never carries over to a later entry.
                    pendingAttrs = null
                    pendingName = ""
                    pendingGroup = null
                }
            }
        }
        return Result(channels, epgUrlHint)
    }

    /** Derives catch-up from an #EXTINF line's attributes; null means live-only. */
    private fun catchupFrom(
        attrs: Map<String, String>,
        streamUrl: String,
    ): Catchup? {
        val days = (attrs["catchup-days"] ?: attrs["tvg-rec"] ?: attrs["timeshift"])
            ?.toIntOrNull() ?: 0
        val kind = attrs["catchup"]?.lowercase()
        if (days <= 0 && kind == null) return null
        // A catchup kind given without a day count gets a one-day window; for example,
        // catchup="shift" alone yields a window of 1.
        val window = if (days > 0) days else 1
        val template = attrs["catchup-source"]?.ifBlank { null }
        // append and default need a catchup-source template; without one, or with an unrecognised
        // kind, the channel is live-only.
        val type = when (kind) {
            "shift", "timeshift" -> Catchup.Type.SHIFT
            "append" -> if (template != null) Catchup.Type.APPEND else return null
            "default" -> if (template != null) Catchup.Type.DEFAULT else return null
            "xc", "xtream" -> Catchup.Type.XTREAM
            // When days are set but no kind is given, a URL containing /live/ is treated as Xtream
            // and any other URL as shift.
            null -> if (streamUrl.contains("/live/")) Catchup.Type.XTREAM else Catchup.Type.SHIFT
            else -> return null
        }
        return Catchup(type, window, template)
    }
}
