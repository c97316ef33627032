package com.telvevio.tv.ui.guide

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

// Requests focus after a short delay; a failed request is ignored
suspend fun focusAfterDelay(currentFocus: FocusRequester) {
    // The wait gives the row holding the requester time to be composed and attached first.
    delay(30)
    runCatching { currentFocus.requestFocus() }
}
