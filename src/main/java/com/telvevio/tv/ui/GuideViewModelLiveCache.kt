/*
 * Turns a channel list into gzipped JSON with short field keys, then stores the key and save time
 * in prefs. readSavedCache reads the same keys back and uses the file only when that stored key
 * matches.
 */
package com.telvevio.tv.ui

import com.telvevio.tv.data.dir
import com.telvevio.tv.data.LiveChannels
import java.io.File
import java.util.zip.GZIPOutputStream
import org.json.JSONArray
import org.json.JSONObject

/** Saves the channel list for [key] as gzipped JSON and records when it was saved. */
internal fun writeLiveCache(key: String, liveChannels: LiveChannels) {
    val arr = JSONArray()
    liveChannels.channels.forEach { c ->
        arr.put(JSONObject().apply {
            put("id", c.id); put("n", c.number); put("name", c.name)
            // Null logo and group are left out; on reading, optString gives an empty string for a
            // missing key, which is mapped back to null.
            c.logoUrl?.let { put("logo", it) }; c.group?.let { put("g", it) }
            put("url", c.streamUrl); put("o", c.order)
            // Catchup is nested under "cu", and its nullable source and zone are omitted the same
            // way.
            c.catchup?.let {
                put("cu", JSONObject().apply {
                    put("t", it.type.name); put("d", it.days)
                    it.source?.let { s -> put("s", s) }; it.serverZone?.let { z -> put("z", z) }
                })
            }
        })
    }
    val root = JSONObject().put("channels", arr)
        .put("categories", JSONArray(liveChannels.categories))
        .put("sortByNumber", liveChannels.sortWithinByNumber)
    liveChannels.epgUrlHint?.let { root.put("epgHint", it) }
    writeAtomically(File(dir, "channels.json.gz")) { out ->
        GZIPOutputStream(out).bufferedWriter().use { it.write(root.toString()) }
    }
    // If the write throws, this line is not reached, so prefs keep the previous key and time.
    prefs.edit().putString("key", key).putLong("playlist_at", System.currentTimeMillis()).apply()
}
