package com.telvevio.tv.update

import android.content.Intent
import android.os.Looper
import android.provider.Settings
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetAddress

@RunWith(RobolectricTestRunner::class)
class UpdateViewModelTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    /**
     * Read on every request, so a test can change it between checks. versionName is "0.1." + (code
     * − 10), so 14 gives "0.1.4".
     */
    private var code = 14
    private var apkStatus = 200
    /**
     * 200_000 bytes of cycling values, so a truncated or reordered download fails contentEquals.
     */
    private val apk = ByteArray(200_000) { it.toByte() }

    @Before fun start() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = when (request.path) {
                "/version.json" -> MockResponse().setBody(
                    """{"versionCode":$code,"versionName":"0.1.${code - 10}","url":"update/sable.apk",
                       "sizeBytes":null,"notes":"Faster guide","mandatory":false,
                       "announcement":{"id":"a1","title":"Hello","body":"News body"}}""",
                )
                else -> MockResponse().setResponseCode(apkStatus).setBody(Buffer().write(apk))
            }
        }
        // UpdateViewModel is given no address, so the server takes fixed port 8089 rather than a
        // free one; the test fails if another process holds it.
        server.start(InetAddress.getByName("127.0.0.1"), 8089)
    }

    @After fun stop() = server.shutdown()

    /**
     * Allows up to 400 passes of about 10 ms each, then fails.
     */
    private fun waitFor(what: () -> Boolean) {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            if (what()) return
            Thread.sleep(10)
        }
        fail("timed out")
    }

    private fun available(): UpdateViewModel = UpdateViewModel(app).also { vm ->
        vm.startPeriodicChecks()
        waitFor { vm.state.value is UpdateState.Available }
    }

    @Test fun newerVersionOpensDialogOnceAnnouncementIsShownUntilDismissed() {
        val vm = available()
        assertEquals("Faster guide", vm.state.value.info!!.notes)
        assertTrue(vm.showDialog.value)
        assertEquals(Announcement("a1", "Hello", "News body"), vm.announcement.value)
        vm.dismissAnnouncement()

        // At versionCode 13 the same panel reports UpToDate. The announcement "a1" stays hidden
        // for a new view model after being dismissed.
        code = 13
        val same = UpdateViewModel(app)
        same.startPeriodicChecks()
        waitFor { same.state.value == UpdateState.UpToDate }
        assertEquals(false, same.showDialog.value)
        assertNull(same.announcement.value)
    }

    @Test fun downloadAsksForPermissionThenStartsInstaller() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        val vm = available()
        vm.startUpdate()
        // Checked without waiting: startUpdate sets NeedsPermission before any download.
        assertTrue(vm.state.value is UpdateState.NeedsPermission)
        assertTrue(vm.openInstallPermissionSettings(app))
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:${app.packageName}", settings.dataString)

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        vm.retryAfterPermission()
        waitFor { vm.state.value == UpdateState.Installing }
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The file is served under the authority package name + ".update".
        assertEquals("content://${app.packageName}.update/sable-update.apk", install.dataString)
        assertTrue(apk.contentEquals(File(app.cacheDir, UpdateFileProvider.PATH).readBytes()))
    }

    @Test fun failedDownloadOffersRetry() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        apkStatus = 404
        val vm = available()
        vm.startUpdate()
        waitFor { vm.state.value is UpdateState.Failed }
        // After the 404, the Failed state still carries the offered version (0.1.4 from code 14),
        // so a retry knows what to fetch.
        assertEquals("0.1.4", vm.state.value.info?.versionName)
    }
}
