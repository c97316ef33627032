/*
 * Draws the small LIVE label as a rounded pill.
 */
package com.telvevio.tv.update

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvevio.tv.ui.theme.Sable

/** "LIVE" marker, red, or grey when [dim]. */
@Composable
fun LiveBadge(modifier: Modifier, dim: Boolean) {
    // One Text carries both the pill and the label. The caller's modifier comes first, then clip,
    // background and padding, so the padding sits inside the coloured shape.
    Text(
        "LIVE", color = Sable.TextPrimary, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp,
        modifier = modifier.clip(RoundedCornerShape(4.dp)).background(if (dim) Sable.TextMuted else Sable.Live).padding(horizontal = 6.dp, vertical = 2.dp),
    )
}
