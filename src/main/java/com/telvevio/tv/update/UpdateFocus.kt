/*
 * Waits 60 ms, then requests focus and drops any exception the request throws.
 */
package com.telvevio.tv.update

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

internal suspend fun focusAfterDelay(focus: FocusRequester) {
    delay(60)
    runCatching { focus.requestFocus() }
}
