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
            // A reparse happens on force or when the url changes; otherwise the result held in
            // memory is returned as is.
            cached?.takeIf { !force && url == cachedUrl }?.let { return it }
            val result = withContext(Dispatchers.IO) {
                val file = File(M3uDownloader.dir, "playlist.m3u")
                val marker = File(file.parentFile, "playlist.url")
                // The disk copy is reused only when the marker file holds the same url, so a
                // playlist downloaded from another source is ignored.
                val cachedOnDisk = !force && file.exists() && runCatching { marker.readText() }.getOrNull() == url
                if (!cachedOnDisk) {
                    // Downloading into a temp file keeps a failed download from clobbering the
                    // existing playlist.
                    val tmp = File(M3uDownloader.dir, "playlist.tmp")
                    tmp.delete()
                    M3uDownloader.download(url, tmp) { onProgress(it) }
                    file.delete()
                    // If the rename fails, the temp file is copied over instead.
                    if (!tmp.renameTo(file)) {
                        tmp.copyTo(file, overwrite = true)
                        tmp.delete()
                    }
                    // The marker is written last, after the playlist file is in place.
                    marker.writeText(url)
                }
                M3uDownloader.openWithProgress(file) { }.bufferedReader().use { M3uParser.parse(it) }
            }
            cached = result; cachedUrl = url
            return result
        }
    }
}
