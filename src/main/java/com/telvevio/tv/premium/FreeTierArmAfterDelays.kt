package com.telvevio.tv.premium

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

/**
 * Waits 60 ms, requests focus and ignores any throw, then waits 600 ms more and sets armed to
 * true, about 660 ms after the start.
 */
internal suspend fun armAfterDelays(focus: FocusRequester, armed: MutableState<Any?>) {
    delay(60L)
    try {
        focus.requestFocus()
    } catch (_: Throwable) {
        // Focus failures are ignored.
    }
    delay(600L)
    armed.value = true
}
