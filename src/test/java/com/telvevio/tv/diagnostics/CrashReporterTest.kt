/*
 * Tests CrashReporter's store-and-send cycle against a local server. crash() installs the reporter
 * and calls its uncaught-exception handler directly, so a report is stored without killing the
 * test thread. sendPending then posts stored reports, and the tests check from the server's
 * request count whether a report is kept or removed.
 */
package com.telvevio.tv.diagnostics

import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.InetAddress

@RunWith(RobolectricTestRunner::class)
class CrashReporterTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    private val original = Thread.getDefaultUncaughtExceptionHandler()

    @Before fun start() {
        // Fixed port 8089, unlike the random ports in the other tests.
        server.start(InetAddress.getByName("127.0.0.1"), 8089)
        // The default handler is cleared so install starts from none. stop restores the original
        // one.
        Thread.setDefaultUncaughtExceptionHandler(null)
    }

    @After fun stop() {
        Thread.setDefaultUncaughtExceptionHandler(original)
        server.shutdown()
    }

    private fun crash() {
        CrashReporter.install(app)
        CrashReporter.screen = "Home/Live"
        Thread.getDefaultUncaughtExceptionHandler()!!
            .uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
    }

    @Test fun storedCrashIsPostedOnceAfterOk() {
        crash()
        server.enqueue(MockResponse().setBody("""{"ok":true}"""))
        runBlocking { CrashReporter.sendPending(app) }
        val sent = server.takeRequest()
        assertEquals("/api/crash", sent.path)
        val body = JSONObject(sent.body.readUtf8())
        assertEquals("java", body.getString("kind"))
        assertEquals("Home/Live", body.getString("screen"))
        assertTrue(body.getString("description").contains("boom"))

        // After an {"ok":true} reply the report is gone, so this call sends nothing.
        runBlocking { CrashReporter.sendPending(app) }
        assertEquals(1, server.requestCount)
    }

    @Test fun refusedReportIsKeptForNextStart() {
        crash()
        server.enqueue(MockResponse().setBody("""{"ok":false}"""))
        server.enqueue(MockResponse().setBody("""{"ok":true}"""))
        // {"ok":false} keeps the report, so the second call posts it again, for two requests in
        // all.
        runBlocking { CrashReporter.sendPending(app) }
        runBlocking { CrashReporter.sendPending(app) }
        assertEquals(2, server.requestCount)
    }
}
