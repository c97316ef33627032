/*
 * Downloads a playlist to a disk file, parses it with M3uParser and keeps the result in memory for
 * the last URL asked for. The top-level helpers sort parsed channels into VOD and series entries
 * and split episode titles. get runs entirely under one mutex, so concurrent callers wait and then
 * reuse the first result.
 */
package com.telvevio.tv.data

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

// Process-lifetime cache of the parsed playlist. Entries survive until the process dies or
// Refresh forces a reparse.
object PlaylistCache {
    var cached: M3uParser.Result? = null
    var cachedUrl: String? = null
    val mutex = Mutex()

    suspend fun get(url: String, force: Boolean, onProgress: (Float) -> Unit): M3uParser.Result {
        mutex.withLock {
            // The memory copy is used only when not forced and the URL matches; any other URL
            // replaces it.
            cached?.takeIf { !force && url == cachedUrl }?.let { return it }
            val result = withContext(Dispatchers.IO) {
                val file = File(dir, "playlist.m3u")
                val marker = File(file.parentFile, "playlist.url")
                // The disk copy is reused only if the marker holds exactly this URL; an unreadable
                // marker counts as a miss.
                val cachedOnDisk = !force && file.exists() && runCatching { marker.readText() }.getOrNull() == url
                if (!cachedOnDisk) {
                    val tmp = File(dir, "playlist.tmp")
                    tmp.delete()
                    download(url, tmp) { onProgress(it) }
                    file.delete()
                    if (!tmp.renameTo(file)) {
                        tmp.copyTo(file, overwrite = true)
                        tmp.delete()
                    }
                    // This runs only after the file is in place; if download throws, the previous
                    // file and marker stay as they were.
                    marker.writeText(url)
                }
                openWithProgress(file) { }.bufferedReader().use { M3uParser.parse(it) }
            }
            cached = result; cachedUrl = url
            return result
        }
    }
}

// Classifies parsed channel entries as VOD or series.
val VOD_EXTENSIONS = listOf(".mp4", ".mkv", ".avi", ".mov", ".m4v", ".wmv", ".flv")
// Matches "S03E07" / "S03 E07" style episode markers in titles.
val EPISODE_REGEX = Regex("""^(.*?)[\s._\-|]*S(\d{1,2})[\s._\-]*E(\d{1,3})\b(.*)$""")
fun Channel.isVodEntry(): Boolean {
    val u = streamUrl.substringBefore('?').lowercase()
    return u.contains("/movie/") || u.contains("/series/") || VOD_EXTENSIONS.any { u.endsWith(it) }
}
/**
 * Unlike isVodEntry, this keeps the query string and also checks the name for an episode marker.
 */
fun Channel.isSeriesEntry(): Boolean =
    streamUrl.lowercase().contains("/series/") || EPISODE_REGEX.containsMatchIn(name)
/**
 * "Show S03E07 - Pilot" gives show "Show", season 3, episode 7, rest "Pilot".
 */
internal fun parseEpisodeName(name: String): EpisodeName? = EPISODE_REGEX.find(name)?.let {
    val (show, season, episode, rest) = it.destructured
    EpisodeName(show.trim(), season.toInt(), episode.toInt(), rest.trim(' ', '-', ':', '|', '.', '_'))
}
