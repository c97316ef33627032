/*
 * Holds CatchupIcon's arguments in an object whose invoke composes it, passing size, color and
 * modifier in that order.
 */
package com.telvevio.tv.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

internal class CatchupIconContent(
    private val modifier: Modifier,
    private val size: Dp,
    private val color: Color,
) {
    @Composable
    operator fun invoke() {
        CatchupIcon(size, color, modifier)
    }
}
