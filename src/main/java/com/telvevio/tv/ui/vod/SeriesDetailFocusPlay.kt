package com.telvevio.tv.ui.vod

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

/** Moves focus to the play button; a failure to do so is ignored. */
internal class SeriesDetailFocusPlay(private val playFocus: FocusRequester) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Requesting focus throws if the requester is not yet attached to a node. runCatching
        // keeps that from cancelling the effect.
        runCatching {
            playFocus.requestFocus()
        }
    }
}
