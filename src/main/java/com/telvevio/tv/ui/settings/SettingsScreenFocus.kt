package com.telvevio.tv.ui.settings

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

// Waits briefly, then moves focus to the first row; a failed request is ignored.
internal suspend fun focusAfterDelay(first: FocusRequester) {
    // The short delay gives the list time to lay out and attach the requester before focus is
    // asked for.
    delay(40)
    try {
        first.requestFocus()
    } catch (ignored: Throwable) {
    }
}
