/*
 * Ties a repeating license update to the lifetime of the composition that calls it.
 */
package com.telvevio.tv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.telvevio.tv.premium.LicenseManager
import kotlinx.coroutines.delay

/** Periodically recomputes and refreshes the license, once a minute. */
class LicenseRefresher(private val license: LicenseManager) {
    @Composable
    operator fun invoke() {
        // Keyed on Unit, so one loop runs per composition entry and is cancelled on leaving.
        LaunchedEffect(Unit) {
            while (true) { license.recompute(); license.refresh(false); delay(60_000L) }
        }
    }
}
