package com.telvevio.tv.ui.vod

import androidx.compose.ui.focus.FocusRequester

/**
 * Wraps a focus request as a callback so that a failing request, such as one on a requester not
 * yet attached, never propagates to the caller.
 */
private class FocusRequestAction(private val requester: FocusRequester) : () -> Unit {
    override fun invoke() {
        try {
            requester.requestFocus()
        } catch (e: Throwable) {
            // Focus requests are best-effort; failures are ignored.
        }
    }
}
