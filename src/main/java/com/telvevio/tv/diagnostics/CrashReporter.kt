/*
 * Records crashes and uploads them on a later launch. `install` puts a `PendingExceptionHandler`
 * in front of the existing default handler; it writes the uncaught Java trace, its time and
 * `screen` to the "sable_crash" preferences. `sendPending` later posts that saved trace. On API
 * 30+ it also posts newer process exit records. Each report is one JSON POST built by `post`.
 * `sendPending` only finds something to send after `install` has run in an earlier process, or
 * after the system has logged an exit.
 */
package com.telvevio.tv.diagnostics

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import com.telvevio.tv.BuildConfig
import android.os.Build
import android.util.Log
import com.telvevio.tv.data.postJson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Crash diagnostics.
 *
 * - Java crashes are caught in-process and persisted synchronously.
 * - Native crashes, low-memory kills and ANRs are reconstructed on next launch from
 *   ApplicationExitInfo (API 30+), including the ANR traces and native crash tombstones.
 */
object CrashReporter {

    /** Simple breadcrumb for "what screen the user was on", sent with each report. */
    @Volatile var screen: String = "start"

    fun install(context: Context) {
        val app = context.applicationContext
        val prefs = app.getSharedPreferences("sable_crash", Context.MODE_PRIVATE)
        // The previous handler is kept and called after the trace is saved, so the normal crash
        // handling still runs.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(
            PendingExceptionHandler(previous, prefs)
        )
    }

    /** Sends pending reports from previous launches. No-op if the site isn't wired up. */
    suspend fun sendPending(context: Context) {
        withContext(Dispatchers.IO) {
            // Returns without reading or sending anything while CRASH_API_URL still contains
            // "YOUR-SITE".
            if (BuildConfig.CRASH_API_URL.contains("YOUR-SITE")) return@withContext
            val prefs = context.getSharedPreferences("sable_crash", Context.MODE_PRIVATE)
            val lastScreen = prefs.getString("screen", null)
            var javaHandled = false

            val pendingJava = prefs.getString("pending_java", null)
            if (pendingJava != null) {
                // The saved text starts with "Thread: name", so dropping one line gives the
                // exception's own first line, e.g. "java.lang.IllegalStateException: boom".
                val firstLine = pendingJava.lineSequence().drop(1).firstOrNull().orEmpty()
                val ok = post(
                    kind = "java", reason = "Exception", description = firstLine.take(300),
                    trace = pendingJava, at = prefs.getLong("pending_java_at", System.currentTimeMillis()),
                    screen = prefs.getString("pending_screen", null)
                )
                // A failed post leaves the three keys in place, so the same trace is tried again
                // on the next call.
                if (ok) {
                    prefs.edit().remove("pending_java").remove("pending_java_at").remove("pending_screen").apply()
                    javaHandled = true
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) runCatching {
                val am = context.getSystemService(ActivityManager::class.java)!!
                val lastSeen = prefs.getLong("last_exit_seen", 0L)
                // Package exit history is read, capped at the 10 most recent entries; only those
                // newer than the stored mark are kept.
                val exits = am.getHistoricalProcessExitReasons(context.packageName, 0, 10)
                    .filter { it.timestamp > lastSeen }
                // The mark advances for every exit in the loop, including skipped ones and ones
                // whose post fails, so none of them is looked at again.
                var newest = lastSeen
                for (exit in exits.sortedBy { it.timestamp }) {
                    newest = maxOf(newest, exit.timestamp)
                    val kind = when (exit.reason) {
                        ApplicationExitInfo.REASON_ANR -> "anr"
                        ApplicationExitInfo.REASON_CRASH_NATIVE -> "native"
                        ApplicationExitInfo.REASON_CRASH -> "java"
                        ApplicationExitInfo.REASON_LOW_MEMORY -> "memory"
                        ApplicationExitInfo.REASON_SIGNALED,
                        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE,
                        ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "killed"
                        else -> continue
                    }
                    // Skips the system's record of a Java crash when the in-process trace was
                    // already sent in this call, so one crash is not reported twice.
                    if (kind == "java" && javaHandled) continue
                    // Only ANR and native exits come with a trace worth reading; the other kinds
                    // send just the summary header.
                    val trace = if (kind == "anr" || kind == "native") readTrace(exit) else ""
                    post(
                        kind = kind, reason = reasonName(exit.reason),
                        description = (exit.description ?: reasonName(exit.reason)).take(300),
                        trace = "Exit reason: ${reasonName(exit.reason)} (status ${exit.status})\n" +
                            "Importance: ${exit.importance}  " +
                            "PSS: ${exit.pss / 1024} MB  RSS: ${exit.rss / 1024} MB\n\n$trace",
                        at = exit.timestamp, screen = lastScreen
                    )
                }
                prefs.edit().putLong("last_exit_seen", newest).apply()
            }.onFailure { Log.w("SableCrash", "Couldn't read exit reasons", it) }
        }
    }

    private fun reasonName(reason: Int) = when (reason) {
        ApplicationExitInfo.REASON_CRASH -> "App error"
        ApplicationExitInfo.REASON_CRASH_NATIVE -> "Native crash"
        ApplicationExitInfo.REASON_ANR -> "App not responding"
        ApplicationExitInfo.REASON_LOW_MEMORY -> "Low memory"
        ApplicationExitInfo.REASON_SIGNALED -> "Killed by signal"
        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "Too much CPU/memory"
        ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "Failed to start"
        else -> "Reason $reason"
    }

    /**
     * Reads the trace attached to an exit: ANR traces are returned as text, anything else
     * is reduced to its runs of printable characters.
     */
    private fun readTrace(info: ApplicationExitInfo): String {
        // A missing stream or a read error both give the placeholder text instead of failing the
        // report.
        val bytes = runCatching {
            info.traceInputStream?.use { it.readBytes() }
        }.getOrNull() ?: return "(no trace available)"
        if (info.reason == ApplicationExitInfo.REASON_ANR) {
            // ANR traces are already text and are only cut to 30,000 characters.
            return String(bytes, Charsets.UTF_8).take(30_000)
        }
        // Native crashes deliver a binary tombstone: pull out the printable strings of 5+ chars.
        val out = StringBuilder()
        val run = StringBuilder()
        for (byte in bytes) {
            // Masking makes the byte unsigned, so -1 becomes 255 and counts as non-printable.
            val c = byte.toInt() and 0xFF
            if (c in 0x20..0x7E) run.append(c.toChar())
            else {
                // A run shorter than 5 characters is dropped: "abcd" followed by a zero byte adds
                // nothing.
                if (run.length >= 5) out.append(run).append('\n')
                run.setLength(0)
            }
            // The limit is checked after each append, so the output can go a little past 30,000
            // characters.
            if (out.length > 30_000) break
        }
        return out.toString()
    }

    /**
     * Returns true only when the server's JSON reply has "ok" set to true; network, HTTP or parse
     * errors are logged and give false.
     */
    private fun post(
        kind: String, reason: String, description: String,
        trace: String, at: Long, screen: String?
    ): Boolean = runCatching {
        val body = JSONObject()
            .put("kind", kind)
            .put("reason", reason)
            .put("description", description)
            .put("trace", trace)
            .put("at", at)
            .put("screen", screen ?: "")
            .put("appVersion", BuildConfig.VERSION_NAME)
            // The manufacturer is prepended only if the model doesn't already start with it.
            .put(
                "device",
                Build.MODEL.let { m -> if (m.startsWith(Build.MANUFACTURER, ignoreCase = true)) m else "${Build.MANUFACTURER} $m" }
            )
            .put("android", "${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
        // Trimming first means a base URL ending in "/" still gets a single slash before
        // "api/crash".
        val url = BuildConfig.CRASH_API_URL.trimEnd('/') + "/api/crash"
        JSONObject(postJson(url, body.toString())).optBoolean("ok")
    }.onFailure { Log.w("SableCrash", "Couldn't send crash report", it) }.getOrDefault(false)
}
