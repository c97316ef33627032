/*
 * Waits 60 ms, then requests focus, ignoring any exception the request throws.
 */
package com.telvevio.tv.premium

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

internal suspend fun focusFirstAfterDelay(first: FocusRequester) {
    delay(60)
    runCatching { first.requestFocus() }
}
