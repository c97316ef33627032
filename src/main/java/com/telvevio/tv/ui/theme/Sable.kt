package com.telvevio.tv.ui.theme

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

// Sable palette: dark and flat. Surfaces are separated by tonal shades; one
// accent does all the attention-pulling.

object Sable {
    /**
     * Base color every gradient settles into; the lower two thirds of the background wash are this
     * exact shade.
     */
    val Bg              = Color(0xFF090D14) // surface — base canvas
    /**
     * Private because it only exists as the first stop of the background wash; screens use the
     * brush, not this color.
     */
    private val gradientTop     = Color(0xFF0E1522) // top stop of the background wash
    val Surface         = Color(0xFF111824) // surface-container
    val SurfaceAiring   = Color(0xFF172133) // surface-container-low
    val SurfaceRaised   = Color(0xFF1C2638) // surface-container-high
    val Line            = Color(0xFF223049) // ghost outline

    val TextPrimary     = Color(0xFFEAF2FF)
    val TextSecondary   = Color(0xFF9AA9C2) // on-surface-variant
    val TextMuted       = Color(0xFF5E6C84)

    /**
     * The single attention color; the accent gradient runs from this into the deeper blue.
     */
    val Accent          = Color(0xFF38D9F5)
    val AccentDeep      = Color(0xFF3B6CF6)
    /**
     * Near-black so text stays readable on both ends of the accent gradient.
     */
    val OnAccent        = Color(0xFF04131A) // on-primary text over the accent
    val Live            = Color(0xFFFF4D6D) // tertiary
    val Gold            = Color(0xFFFFC857) // tertiary-fixed

    // Horizontal accent gradient spanning the full width of what it paints.
    val AccentGradient = Brush.linearGradient(
        colors = listOf(Accent, AccentDeep),
        start = Offset(0f, 0f),
        end = Offset(Float.POSITIVE_INFINITY, 0f),
    )

    // Vertical background wash that settles into [Bg].
    val BackgroundGradient = Brush.verticalGradient(listOf(gradientTop, Bg, Bg))
}
