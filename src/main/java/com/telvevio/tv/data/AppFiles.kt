package com.telvevio.tv.data

import android.content.Context
import java.io.File
import java.io.FilterInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** The application context, set by SableApp.onCreate. */
lateinit var appContext: Context

/** The library folder (filesDir/library) that holds the playlist, guide and their saved copies. */
lateinit var dir: File

/** Opens a GET request to [u]; an HTTP error status fails with an IOException. */
fun url(u: String): HttpURLConnection = (URL(u).openConnection() as HttpURLConnection).apply {
    // The timeouts must be set before responseCode is read, because reading it opens the
    // connection.
    connectTimeout = 15_000
    readTimeout = 30_000
    // Any status outside 2xx fails, and the connection is closed before throwing.
    if (responseCode !in 200..299) {
        disconnect()
        throw IOException("HTTP $responseCode")
    }
}

/** The whole response body as UTF-8 text. */
fun HttpURLConnection.string(): String = inputStream.use { it.readBytes().toString(Charsets.UTF_8) }

/** Downloads [url] into [dest], reporting progress against the Content-Length. */
fun download(url: String, dest: File, onProgress: (Float) -> Unit) {
    // url() has already rejected error statuses, so only a success body reaches dest.
    val connection = url(url)
    // contentLengthLong is -1 when the server sends no length, and it is passed on as given. dest
    // is overwritten.
    CountingInputStream(onProgress, connection.contentLengthLong, connection.inputStream.buffered()).use { input ->
        dest.outputStream().use { input.copyTo(it) }
    }
}

/** Opens [file] for reading, reporting progress against its length. */
fun openWithProgress(file: File, onProgress: (Float) -> Unit): FilterInputStream =
    CountingInputStream(onProgress, file.length(), file.inputStream().buffered())
