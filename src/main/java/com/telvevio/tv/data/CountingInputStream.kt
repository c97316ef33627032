/*
 * Wraps a buffered stream and adds each byte returned by either read overload to a running count,
 * reporting the fraction of total read, clamped to 0..1, at most once per 250 ms; because
 * lastReport starts at zero, the first read always reports.
 */
package com.telvevio.tv.data

import java.io.BufferedInputStream
import java.io.FilterInputStream

/** Counts bytes read through it and reports progress against [total]. */
internal class CountingInputStream(
    private val onProgress: (Float) -> Unit,
    private val total: Long,
    stream: BufferedInputStream,
) : FilterInputStream(stream) {
    private var consumed = 0L
    private var lastReport = 0L

    private fun count(n: Int) {
        if (n <= 0) return
        consumed += n
        // Report at most once every 250 ms.
        val now = System.currentTimeMillis()
        if (now - lastReport > 250) {
            lastReport = now
            onProgress((consumed.toFloat() / total).coerceIn(0f, 1f))
        }
    }

    override fun read(): Int = super.read().also { if (it >= 0) count(1) }

    /**
     * count ignores the -1 end-of-stream result.
     */
    override fun read(b: ByteArray, off: Int, len: Int): Int = super.read(b, off, len).also { count(it) }
}
