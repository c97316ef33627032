/*
 * Draws a progress bar as two boxes: a Line-coloured track and a gradient fill sized to a share of
 * the track's width.
 */
package com.telvevio.tv.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.telvevio.tv.ui.theme.Sable

/** A thin rounded bar filled with the accent gradient up to [fraction] (0..1). */
@Composable
fun ProgressLine(fraction: Float, modifier: Modifier = Modifier, height: Dp = 4.dp) {
    Box(modifier.height(height).clip(RoundedCornerShape(percent = 50)).background(Sable.Line)) {
        // The fraction is clamped first, so 1.4 draws a full bar and -0.2 an empty one; the outer
        // clip also rounds the fill's ends.
        Box(Modifier.fillMaxHeight().fillMaxWidth(fraction.coerceIn(0f, 1f)).background(Sable.AccentGradient))
    }
}
