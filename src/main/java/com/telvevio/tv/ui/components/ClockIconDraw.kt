/*
 * Draws a clock glyph into any DrawScope: a ring plus two hands from the centre, all scaled from
 * the shorter side.
 */
package com.telvevio.tv.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

internal class ClockIconDraw(private val color: Color) : (DrawScope) -> Unit {
    override fun invoke(scope: DrawScope) {
        val sw = scope.size.minDimension * 0.13f
        // The radius is inset by half the stroke so the ring stays inside the bounds. On a 100px
        // square, sw=13 and r=43.5.
        val r = scope.size.minDimension / 2f - sw / 2f
        val c = scope.center
        scope.drawCircle(color, radius = r, center = c, style = Stroke(width = sw))
        scope.drawLine(color, start = c, end = androidx.compose.ui.geometry.Offset(c.x, c.y - r * 0.6f), strokeWidth = sw, cap = StrokeCap.Round)
        scope.drawLine(color, start = c, end = androidx.compose.ui.geometry.Offset(c.x + r * 0.45f, c.y), strokeWidth = sw, cap = StrokeCap.Round)
    }
}
