package com.telvevio.tv.data

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * POSTs [body] as JSON to [url] and returns the reply body; an error status with a body (a refusal)
 * returns that body, one without fails with an IOException.
 */
fun postJson(url: String, body: String): String {
    val connection = (URL(url).openConnection() as HttpURLConnection).apply {
        connectTimeout = 15_000
        readTimeout = 30_000
        requestMethod = "POST"
        doOutput = true
        setRequestProperty("Content-Type", "application/json; charset=utf-8")
    }
    // Writing the body sends the request; the status is only read after that.
    connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
    // Below 400 the normal body is read. At 400 or above the error body is read, and errorStream
    // is null when the server sent none.
    val stream = if (connection.responseCode < 400) connection.inputStream
    else connection.errorStream ?: throw IOException("HTTP ${connection.responseCode}")
    return stream.use { it.readBytes().toString(Charsets.UTF_8) }
}
