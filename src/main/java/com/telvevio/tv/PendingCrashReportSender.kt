/*
 * Starts crash-report sending from composition, running the call on the IO dispatcher instead of
 * the main thread.
 */
package com.telvevio.tv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.telvevio.tv.diagnostics.CrashReporter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Sends any pending crash reports on the IO dispatcher. */
class PendingCrashReportSender(private val activity: MainActivity) {
    @Composable
    operator fun invoke() {
        // Keyed on activity, so recomposition alone does not resend.
        LaunchedEffect(activity) { withContext(Dispatchers.IO) { CrashReporter.sendPending(activity) } }
    }
}
