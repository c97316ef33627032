/*
 * Parses a one-channel M3U playlist whose tvg-logo points at a mock server, renders ChannelLogo
 * with that URL and checks that the server received a request for the logo path; the server
 * answers 404, so only the request is checked, not a drawn image.
 */
package com.telvevio.tv.ui

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.unit.dp
import com.telvevio.tv.data.M3uParser
import com.telvevio.tv.ui.guide.ChannelLogo
import java.time.Duration
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChannelLogoTest {
    @Test
    fun playlistLogoIsFetchedThroughTheAppsImageLoader() {
        // One queued 404 reply on a random local port; the playlist below embeds that port in the
        // logo URL.
        val server = MockWebServer().apply { enqueue(MockResponse().setResponseCode(404)); start() }
        val playlist = "#EXTM3U\n#EXTINF:-1 tvg-logo=\"${server.url("/img/logo-news.png")}\",News\nhttp://127.0.0.1/live/1.ts"
        val channel = M3uParser.parse(playlist.reader().buffered()).channels.single()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { ChannelLogo(channel.name, channel.logoUrl, 48.dp) }
        // Ten 20 ms looper steps let composition run and start the logo load.
        repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }

        // takeRequest blocks for up to 10 s of real time; a timeout returns null, and the null
        // path then fails the assertion.
        assertEquals("/img/logo-news.png", server.takeRequest(10, TimeUnit.SECONDS)?.path)
        server.shutdown()
    }
}
