package com.telvevio.tv.premium

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

/** Move focus to the first key after a short delay. */
internal suspend fun focusFirstKeyAfterDelay(firstKey: FocusRequester) {
    // If the key is not attached yet, the failure is ignored.
    delay(60)
    runCatching { firstKey.requestFocus() }
}
