/*
 * Rebuilds the channel list from gzipped JSON and the guide from a gzipped binary file, each tied
 * to a source key stored in prefs. The guide is read only when the channels loaded and its own key
 * matches. Any read failure is logged and yields null for that part. A bad channel file drops the
 * whole result, while a bad guide file leaves an empty guide.
 */
package com.telvevio.tv.ui

import com.telvevio.tv.data.dir
import android.util.Log
import com.telvevio.tv.data.Catchup
import com.telvevio.tv.data.Channel
import com.telvevio.tv.data.LiveChannels
import com.telvevio.tv.data.Program
import java.time.Instant
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.DataInputStream
import java.io.File
import java.io.InputStreamReader
import java.util.zip.GZIPInputStream
import org.json.JSONObject

/** Reads the on-disk channel list and guide saved for [key]; null when no usable channel list exists. */
internal fun readSavedCache(key: String): Pair<LiveChannels, Map<String, List<Program>>>? {
    // A key mismatch skips the file, so a list saved for another source is never returned.
    val channels = if (prefs.getString("key", null) == key) {
        val file = File(dir, "channels.json.gz")
        if (file.exists()) try {
            // The whole decompressed text is read into memory before parsing.
            val root = file.inputStream().use { input -> BufferedReader(InputStreamReader(GZIPInputStream(input.buffered()), Charsets.UTF_8), 8 * 1024).use { JSONObject(it.readText()) } }
            val arr = root.getJSONArray("channels")
            val channels = ArrayList<Channel>(arr.length())
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                // When the "o" field is missing, optInt falls back to the array position i as the
                // order.
                channels += Channel(o.getString("id"), o.getInt("n"), o.getString("name"),
                    o.optString("logo").ifEmpty { null }, o.optString("g").ifEmpty { null },
                    o.getString("url"), o.optInt("o", i),
                    o.optJSONObject("cu")?.let {
                        // enumValueOf throws on an unknown type name, which lands in the catch and
                        // discards the entire channel list, not just this channel.
                        Catchup(
                            type = enumValueOf(it.getString("t")), days = it.getInt("d"),
                            source = it.optString("s").ifEmpty { null }, serverZone = it.optString("z").ifEmpty { null },
                        )
                    },
                )
            }
            val cats = root.getJSONArray("categories")
            // optBoolean gives false when sortByNumber is absent.
            LiveChannels(channels, List(cats.length()) { cats.getString(it) }, root.optString("epgHint").ifEmpty { null }, root.optBoolean("sortByNumber"))
        } catch (t: Throwable) { Log.w("SableCache", "Channel cache unreadable", t); null } else null
    } else null
    // Guide cache: gzipped binary layout starting with a magic number and format
    // version; any other file is treated as unreadable and the guide starts empty.
    val epg = if (channels != null && prefs.getString("epg_key", null) == key) {
        val file = File(dir, "epg.bin.gz")
        if (file.exists()) try {
            file.inputStream().use { input -> DataInputStream(BufferedInputStream(GZIPInputStream(input), 64 * 1024)).use { inp ->
                if (inp.readInt() != 1396853829 || inp.readInt() != 1) error("old format")
                val channelCount = inp.readInt()
                // The map is sized at twice channelCount, so under the default 0.75 load factor it
                // holds every channel without resizing.
                HashMap<String, List<Program>>(channelCount * 2).also { m ->
                    repeat(channelCount) {
                        val id = inp.readUTF()
                        val count = inp.readInt()
                        val progs = ArrayList<Program>(count)
                        repeat(count) {
                            val title = inp.readUTF()
                            // Each optional string is preceded by a presence flag. False means
                            // null, and no string follows.
                            val desc = if (inp.readBoolean()) inp.readUTF() else null
                            val extra = if (inp.readBoolean()) inp.readUTF() else null
                            // Times are stored as whole epoch seconds, so any sub-second part is
                            // not kept.
                            val start = Instant.ofEpochSecond(inp.readLong())
                            val end = Instant.ofEpochSecond(inp.readLong())
                            progs += Program(id, title, desc, start, end, extra)
                        }
                        // A repeated id replaces the earlier program list.
                        m[id] = progs
                    }
                }
            } }
        } catch (t: Throwable) { Log.w("SableCache", "Guide cache unreadable", t); null } else null
    } else null
    // A missing or failed guide becomes an empty map, so callers get null only when the channel
    // list is unusable.
    return channels?.let { it to (epg ?: emptyMap()) }
}
