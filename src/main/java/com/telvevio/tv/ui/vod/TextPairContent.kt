package com.telvevio.tv.ui.vod

import androidx.compose.runtime.Composable
import com.telvevio.tv.ui.components.Help

/**
 * Recomposes one of the two-text composables; [classId] selects Credits (0),
 * Help (1) or CreditLine (anything else).
 */
internal class TextPairContent(
    private val classId: Int,
    private val first: String?,
    private val second: String?,
) {
    @Composable
    operator fun invoke() {
        // Any classId other than 0 or 1, negatives included, reaches CreditLine.
        when (classId) {
            0 -> {
                // first and second pass through unchanged, so a null here reaches the composable
                // as null.
                Credits(first, second)
            }
            1 -> {
                // Help is the shared component from ui.components, not a VOD composable.
                Help(first, second)
            }
            else -> {
                CreditLine(first, second)
            }
        }
    }
}
