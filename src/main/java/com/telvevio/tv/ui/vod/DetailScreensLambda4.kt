package com.telvevio.tv.ui.vod

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import kotlin.ExceptionsKt

/** Recomposes LoadingLine with its text and default-argument mask. */
internal class DetailScreensLambda4(
    private val changed: Int,
    private val defaults: Int,
    private val text: String?,
) : Function2<Any?, Any?, Any?> {
    override fun invoke(composer: Any?, force: Any?): Any? {
        val impl = composer as ComposerImpl
        // Bit 0 forces recomposition. defaults passes through untouched, so parameters left at
        // their defaults keep them.
        val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(changed or 1)
        ExceptionsKt.LoadingLine(text, impl, updateChangedFlags, defaults)
        return Unit
    }
}
