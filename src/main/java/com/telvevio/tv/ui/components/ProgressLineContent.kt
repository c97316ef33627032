/*
 * Holds ProgressLine's fraction, modifier and height, and composes ProgressLine with them when
 * invoked, so the call can be kept as an object.
 */
package com.telvevio.tv.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

internal class ProgressLineContent(
    private val fraction: Float,
    private val modifier: Modifier,
    private val height: Dp,
) {
    @Composable
    operator fun invoke() {
        ProgressLine(fraction, modifier, height)
    }
}
