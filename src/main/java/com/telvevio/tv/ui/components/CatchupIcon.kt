package com.telvevio.tv.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/** The catch-up mark: a small clock drawn by [ClockIconDraw]. */
@Composable
fun CatchupIcon(size: Dp, tint: Color, modifier: Modifier = Modifier) {
    // The canvas is square, size by size, and ClockIconDraw receives only the tint.
    Canvas(modifier.size(size), onDraw = ClockIconDraw(tint))
}
