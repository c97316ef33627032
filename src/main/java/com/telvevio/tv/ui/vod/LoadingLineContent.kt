package com.telvevio.tv.ui.vod

import androidx.compose.runtime.Composable

/** Recomposes LoadingLine with its text; null keeps its default. */
internal class LoadingLineContent(
    private val text: String?,
) {
    @Composable
    operator fun invoke() {
        // The stored text is forwarded unchanged on every recomposition.
        LoadingLine(text)
    }
}
