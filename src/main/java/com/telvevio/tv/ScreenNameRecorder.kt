package com.telvevio.tv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.telvevio.tv.diagnostics.CrashReporter
import com.telvevio.tv.ui.nav.Route

/**
 * Keeps CrashReporter's last-known-screen label current on every nav change, and persists it
 * asynchronously so it is still available after the process dies.
 */
class ScreenNameRecorder(private val activity: MainActivity, private val top: Route) {
    @Composable
    operator fun invoke() {
        LaunchedEffect(top) {
            // Home is split by section so crash reports tell Live from other sections; other
            // routes use their class name, or "?" when it has none.
            val screen = when (top) {
                is Route.Home -> "Home/${top.section.name}"
                else -> top::class.simpleName ?: "?"
            }
            CrashReporter.screen = screen
            // apply() writes to disk in the background, so a crash right after a navigation change
            // may still leave the previous label stored.
            activity.getSharedPreferences("sable_crash", 0).edit().putString("screen", screen).apply()
        }
    }
}
