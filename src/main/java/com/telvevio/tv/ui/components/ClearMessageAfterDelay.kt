/*
 * Clears a shown toast message after 1800 ms, or does nothing if none is shown.
 */
package com.telvevio.tv.ui.components

import kotlinx.coroutines.delay

internal suspend fun ToastState.clearMessageAfterDelay() {
    if (message != null) {
        delay(1800)
        message = null
    }
}
