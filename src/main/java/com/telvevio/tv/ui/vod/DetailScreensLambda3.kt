package com.telvevio.tv.ui.vod

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import kotlin.ExceptionsKt
import okio.Okio

/**
 * Recomposes one of the two-text composables; [classId] selects Credits (0),
 * Help (1) or CreditLine (anything else).
 */
internal class DetailScreensLambda3(
    private val changed: Int,
    private val classId: Int,
    private val first: String?,
    private val second: String?,
) : Function2<Any?, Any?, Any?> {
    override fun invoke(composer: Any?, force: Any?): Any? {
        val impl = composer as ComposerImpl
        when (classId) {
            0 -> {
                // Setting bit 0 of the changed mask forces the target composable to recompose
                // instead of skipping. Every branch does the same.
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(changed or 1)
                // first and second pass through unchanged, so a null here reaches the composable
                // as null.
                ExceptionsKt.Credits(first, second, impl, updateChangedFlags)
            }
            1 -> {
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(changed or 1)
                Okio.Help(first, second, impl, updateChangedFlags)
            }
            else -> {
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(changed or 1)
                ExceptionsKt.CreditLine(first, second, impl, updateChangedFlags)
            }
        }
        return Unit
    }
}
