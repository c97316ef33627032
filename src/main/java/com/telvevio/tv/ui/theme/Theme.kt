package com.telvevio.tv.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Six text styles, all in the system sans-serif family, from 34 sp light down to 11 sp
 * semibold. Only one style sets a 20 sp line height, and two set letter spacing.
 */
val SableTypography = Typography(
    displaySmall = TextStyle(fontSize = 34.sp, fontWeight = FontWeight.Light, fontFamily = FontFamily.SansSerif, letterSpacing = (-0.5).sp),
    headlineSmall = TextStyle(fontSize = 26.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.SansSerif),
    titleMedium = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.Medium, fontFamily = FontFamily.SansSerif),
    bodyMedium = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Normal, fontFamily = FontFamily.SansSerif, lineHeight = 20.sp),
    bodySmall = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.Normal, fontFamily = FontFamily.SansSerif),
    labelSmall = TextStyle(fontSize = 11.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.SansSerif, letterSpacing = 1.sp),
)

@Composable
fun SableTheme(content: @Composable () -> Unit) {
    // Based on Material dark tokens, with the app palette overriding primary, background,
    // surface, error, outline and the related "on" colors. The error slot takes the Live
    // color.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Sable.Accent, onPrimary = Sable.OnAccent,
            background = Sable.Bg, onBackground = Sable.TextPrimary,
            surface = Sable.Surface, onSurface = Sable.TextPrimary, surfaceTint = Sable.Accent,
            error = Sable.Live, outline = Sable.Line,
        ),
        typography = SableTypography,
        content = content,
    )
}
