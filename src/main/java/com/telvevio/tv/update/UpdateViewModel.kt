/*
 * Checks a remote JSON release description, compares its versionCode with the installed app's and,
 * on request, downloads the release into the cache and opens the system installer through
 * UpdateFileProvider's URI. Progress is kept in one UpdateState flow, with showDialog and
 * announcement as separate flows for the UI. Periodic checks, manual checks and the update share
 * the single `work` job slot, so only one of them runs at a time. The usual path is check,
 * Available, startUpdate, then NeedsPermission and retryAfterPermission if needed, then
 * Downloading and Installing; any exception ends in Failed.
 */
package com.telvevio.tv.update

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.telvevio.tv.BuildConfig
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** One release from version.json; [url] is the update file. */
data class UpdateInfo(
    val versionName: String,
    val url: String,
    val sizeBytes: Long?,
    val notes: String?,
    val mandatory: Boolean,
)

/** News carried by version.json; [id] tells one announcement from the next. */
data class Announcement(val id: String, val title: String, val body: String)

/**
 * Only Available, NeedsPermission, Downloading and Failed override info. startUpdate reads the
 * release through it, so it does nothing from Idle, Checking, UpToDate or Installing.
 */
sealed interface UpdateState {
    val info: UpdateInfo? get() = null

    data object Idle : UpdateState
    data object Checking : UpdateState
    data object UpToDate : UpdateState
    data class Available(override val info: UpdateInfo) : UpdateState
    data class NeedsPermission(override val info: UpdateInfo) : UpdateState
    /**
     * progress is null while the total size is unknown; otherwise it is the fraction downloaded,
     * from 0 to 1.
     */
    data class Downloading(override val info: UpdateInfo, val progress: Float?) : UpdateState
    data object Installing : UpdateState
    /**
     * A failed check carries null info, so startUpdate stops there. A failed download keeps its
     * info, so the update can be started again.
     */
    data class Failed(val message: String, override val info: UpdateInfo?) : UpdateState
}

/**
 * Checks BuildConfig.UPDATE_URL, downloads the newer release with progress and hands it to the
 * system installer; also carries the announcement that version.json may hold.
 */
class UpdateViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Internal rather than private, so code elsewhere in the module can also set the state.
     */
    internal val _state = MutableStateFlow<UpdateState>(UpdateState.Idle)
    val state: StateFlow<UpdateState> = _state
    private val _showDialog = MutableStateFlow(false)
    val showDialog: StateFlow<Boolean> = _showDialog
    private val _announcement = MutableStateFlow<Announcement?>(null)
    val announcement: StateFlow<Announcement?> = _announcement
    private val prefs = app.getSharedPreferences("sable_update", Context.MODE_PRIVATE)
    /**
     * Set once and never cleared, so the periodic loop runs only once for the ViewModel's life. It
     * ends when viewModelScope is cancelled.
     */
    private var periodic: Job? = null
    private var work: Job? = null

    fun startPeriodicChecks() {
        if (periodic != null) return
        periodic = viewModelScope.launch {
            while (true) {
                // The first check runs at once, and each later one runs CHECK_EVERY_MS after the
                // previous one finishes being started.
                check(manual = false)
                delay(CHECK_EVERY_MS)
            }
        }
    }

    /** A manual check shows its progress and result; a periodic one opens the dialog only for a newer release. */
    fun check(manual: Boolean) {
        // A running check or download is never interrupted. A periodic check is also skipped while
        // the dialog is open, so it cannot replace the state the user is looking at.
        if (work?.isActive == true || (!manual && _showDialog.value)) return
        if (manual) {
            _state.value = UpdateState.Checking
            _showDialog.value = true
        }
        work = viewModelScope.launch {
            // The value of the whole try/catch becomes the new state. A missing JSON key, a bad
            // URL or an HTTP error all turn into Failed.
            _state.value = try {
                val json = JSONObject(withContext(Dispatchers.IO) { fetch(BuildConfig.UPDATE_URL) })
                json.optJSONObject("announcement")?.let {
                    val a = Announcement(it.getString("id"), it.getString("title"), it.getString("body"))
                    // The announcement is parsed before the release fields. A new one can
                    // therefore appear even if the release part later fails, and a malformed one
                    // fails the whole check. An id equal to the one saved by dismissAnnouncement
                    // is not shown again.
                    if (prefs.getString("seen_announcement", null) != a.id) _announcement.value = a
                }
                // The release url is resolved against UPDATE_URL: a bare name such as "a.apk"
                // replaces the last path segment of UPDATE_URL, while an absolute URL is used as
                // it is.
                val info = UpdateInfo(
                    versionName = json.getString("versionName"),
                    url = URL(URL(BuildConfig.UPDATE_URL), json.getString("url")).toString(),
                    sizeBytes = if (json.isNull("sizeBytes")) null else json.getLong("sizeBytes"),
                    notes = if (json.isNull("notes")) null else json.getString("notes"),
                    mandatory = json.optBoolean("mandatory"),
                )
                // Only versionCode decides; versionName is just for display. An equal code counts
                // as up to date. A periodic check that finds nothing still leaves UpToDate in
                // state, but the dialog stays closed.
                if (json.getLong("versionCode") > installedVersionCode()) {
                    _showDialog.value = true
                    UpdateState.Available(info)
                } else {
                    UpdateState.UpToDate
                }
            } catch (e: Exception) {
                // trim drops the trailing space when the exception has no message.
                UpdateState.Failed("Couldn't check for updates. ${e.message.orEmpty()}".trim(), null)
            }
        }
    }

    /** Asks for the install permission first, then downloads the release and starts the installer. */
    fun startUpdate() {
        // Works only from states that carry a release.
        val info = _state.value.info ?: return
        if (work?.isActive == true) return
        // The dialog is opened here too, so an update started without it (for example from a
        // settings entry) still shows its progress.
        _showDialog.value = true
        val ctx = getApplication<Application>()
        // From Android 8 each app needs the install-unknown-apps permission. Without it nothing is
        // downloaded; the UI is expected to send the user to openInstallPermissionSettings and
        // then call retryAfterPermission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !ctx.packageManager.canRequestPackageInstalls()) {
            _state.value = UpdateState.NeedsPermission(info)
            return
        }
        work = viewModelScope.launch {
            _state.value = UpdateState.Downloading(info, null)
            try {
                val file = withContext(Dispatchers.IO) {
                    // onProgress runs on the IO thread. Setting a MutableStateFlow value from
                    // there is allowed.
                    download(info) { _state.value = UpdateState.Downloading(info, it) }
                }
                // Installing is set just before handing off. If startActivity throws, the catch
                // block replaces it with Failed, keeping the info.
                _state.value = UpdateState.Installing
                ctx.startActivity(
                    Intent(Intent.ACTION_VIEW)
                        .setDataAndType(UpdateFileProvider.uriFor(ctx, file), APK_TYPE)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION),
                )
            } catch (e: Exception) {
                _state.value = UpdateState.Failed("The update couldn't be installed. ${e.message.orEmpty()}".trim(), info)
            }
        }
    }

    /**
     * NeedsPermission still carries the release, so startUpdate can read it and checks the
     * permission again.
     */
    fun retryAfterPermission() = startUpdate()

    /** Opens this app's "install unknown apps" setting; false when no screen could be opened. */
    fun openInstallPermissionSettings(ctx: Context): Boolean = runCatching {
        // runCatching turns a missing settings screen (or any other exception from startActivity)
        // into false.
        ctx.startActivity(
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${ctx.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }.isSuccess

    /** Hides the dialog; the found release stays in [state] for the Settings line. */
    fun later() {
        _showDialog.value = false
    }

    /**
     * Unlike later, this also drops the found release by going back to Idle.
     */
    fun closeDialog() {
        _showDialog.value = false
        _state.value = UpdateState.Idle
    }

    fun dismissAnnouncement() {
        // The id is saved before the announcement is cleared, so the next check does not show it
        // again.
        _announcement.value?.let { prefs.edit().putString("seen_announcement", it.id).apply() }
        _announcement.value = null
    }

    @Suppress("DEPRECATION")
    private fun installedVersionCode(): Long = getApplication<Application>().let {
        // versionCode is an Int (deprecated in favour of the long version code). It is widened to
        // Long to compare with the JSON versionCode.
        it.packageManager.getPackageInfo(it.packageName, 0).versionCode.toLong()
    }

    private fun fetch(url: String): String = open(url).run {
        // The whole body is read as UTF-8 text. disconnect runs even when reading throws.
        try { inputStream.bufferedReader().readText() } finally { disconnect() }
    }

    private fun download(info: UpdateInfo, onProgress: (Float?) -> Unit): File {
        // The same fixed path the provider serves, so each download overwrites the last one. The
        // provider can only ever hand out this file.
        val file = File(getApplication<Application>().cacheDir, UpdateFileProvider.PATH)
        file.parentFile?.mkdirs()
        val conn = open(info.url)
        try {
            // Content-Length is used when the server sends a positive one. Otherwise sizeBytes
            // from version.json is used, and if both are missing total is null and progress stays
            // indeterminate.
            val total = conn.contentLengthLong.takeIf { it > 0 } ?: info.sizeBytes
            conn.inputStream.use { input ->
                file.outputStream().use { out ->
                    val buf = ByteArray(64 * 1024)
                    var done = 0L
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        done += n
                        // For example, with total 8,000,000 and done 2,000,000 the progress is
                        // 0.25. The clamp keeps it at 1 when more bytes arrive than were declared.
                        onProgress(total?.let { (done.toFloat() / it).coerceAtMost(1f) })
                    }
                }
            }
        } finally {
            conn.disconnect()
        }
        return file
    }

    private fun open(url: String): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 30_000
            // Reading responseCode sends the request. A non-2xx reply becomes an IOException such
            // as "HTTP 404", which ends up in the Failed message.
            if (responseCode !in 200..299) throw java.io.IOException("HTTP $responseCode")
        }

    private companion object {
        /**
         * 6 × 60 × 60 × 1000 = 21,600,000 ms, which is six hours.
         */
        const val CHECK_EVERY_MS = 6 * 60 * 60 * 1000L
        const val APK_TYPE = "application/vnd.android.package-archive"
    }
}
