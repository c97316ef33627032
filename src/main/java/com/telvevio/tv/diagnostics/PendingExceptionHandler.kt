package com.telvevio.tv.diagnostics

import android.content.SharedPreferences
import android.util.Log

/** Persists uncaught Java exceptions before the process dies so the next launch can report them. */
internal class PendingExceptionHandler(
    private val previous: Thread.UncaughtExceptionHandler?,
    private val prefs: SharedPreferences
) : Thread.UncaughtExceptionHandler {
    /**
     * Runs on the crashing thread just before the process dies.
     */
    override fun uncaughtException(thread: Thread, t: Throwable) {
        // A failure to persist is swallowed so the previous handler is always reached.
        runCatching {
            prefs.edit()
                .putString("pending_java", "Thread: ${thread.name}\n${Log.getStackTraceString(t)}".take(30_000))
                .putLong("pending_java_at", System.currentTimeMillis())
                .putString("pending_screen", CrashReporter.screen)
                .commit() // synchronous on purpose: the process is ending right after this
        }
        // With no previous handler the process is not terminated here.
        previous?.uncaughtException(thread, t)
    }
}
