/*
 * Tests PlaybackManager's player against a local server that serves a generated WAV file at one
 * path and 404s everything else. Playing that URL must reach isPlaying with no error, and retuning
 * to the loaded URL must resume without a new request. A missing stream must give a readable error
 * with buffering off. idleUntil alternates looper time and real sleeps so the player's background
 * loading can finish.
 */
package com.telvevio.tv.playback

import android.os.Looper
import java.net.InetAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import kotlin.math.sin
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlaybackManagerTest {
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (request.path == "/live/1.wav") MockResponse().setHeader("Content-Type", "audio/wav").setBody(Buffer().write(tone()))
                else MockResponse().setResponseCode(404)
        }
        // The server starts in the initializer, so its port exists before any test builds a URL.
        start(InetAddress.getByName("127.0.0.1"), 0)
    }
    private val pm = PlaybackManager(RuntimeEnvironment.getApplication())

    @After
    fun tearDown() {
        // Releasing the player stops its loading before the server shuts down.
        pm.player.release()
        server.shutdown()
    }

    /** Two seconds of a 440 Hz tone, 8 kHz mono 16-bit PCM. */
    private fun tone(): ByteArray {
        // 16,000 samples at 8000 Hz make two seconds.
        val samples = 16_000
        // A 44-byte header plus 2 bytes per sample gives 32,044 bytes.
        val b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        // The RIFF size is 36 plus the data size. The fmt chunk is 16 bytes: PCM (1), one channel,
        // 8000 Hz, 16,000 bytes per second (8000 × 2), block align 2 and 16 bits.
        b.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16_000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(samples * 2)
        // Each sample is a 440 Hz sine with peak 8000, well inside the 16-bit range.
        repeat(samples) { b.putShort((sin(it * 2 * Math.PI * 440 / 8000) * 8000).toInt().toShort()) }
        return b.array()
    }

    private fun idleUntil(done: () -> Boolean): Boolean {
        // Up to 300 rounds of 50 ms looper time plus 10 ms real sleep. It returns false only if
        // the condition still fails at the end.
        repeat(300) {
            if (done()) return true
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
        return done()
    }

    @Test
    fun playsStreamFromLocalServer() {
        val url = "http://127.0.0.1:${server.port}/live/1.wav"
        pm.play(0L, url, true)
        assertTrue(idleUntil { pm.state.value.isPlaying })
        assertEquals(null, pm.state.value.error)
        // The preview retunes to the stream already loaded: it resumes without a new request.
        val requests = server.requestCount
        pm.player.pause()
        assertTrue(idleUntil { !pm.state.value.isPlaying })
        pm.retune(0L, url)
        assertTrue(idleUntil { pm.state.value.isPlaying })
        assertEquals(requests, server.requestCount)
    }

    @Test
    fun missingStreamShowsReadableMessage() {
        pm.play(0L, "http://127.0.0.1:${server.port}/live/404.ts", true)
        assertTrue(idleUntil { pm.state.value.error != null })
        assertEquals("Stream not found (HTTP 404)", pm.state.value.error)
        // The failure must also clear the buffering flag, not only set the message.
        assertEquals(false, pm.state.value.buffering)
    }
}
