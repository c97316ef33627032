/*
 * Captures FocusFrame's arguments so a caller can build the frame once and then invoke it.
 */
package com.telvevio.tv.ui.vod

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Re-runs FocusFrame with all captured arguments in their original order.
 */
class FocusFrameContent(
    private val first: Float,
    private val second: Float,
    private val third: () -> Unit,
    private val fourth: () -> Unit,
    private val fifth: Modifier,
    private val sixth: () -> Unit,
    private val seventh: @Composable BoxScope.(Boolean) -> Unit,
) {
    @Composable
    operator fun invoke() {
        // The first two floats become Dp values only here, so callers pass plain numbers such as
        // 130f and 195f.
        FocusFrame(
            first.dp,
            second.dp,
            third,
            fourth,
            fifth,
            sixth,
            seventh,
        )
    }
}
