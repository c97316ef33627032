/*
 * Draws the app's standard pill button and picks every colour from whether it has focus and
 * whether it is primary. Focus is read from the same interaction source that clickable uses, so
 * the colours follow D-pad focus; no ripple is drawn.
 */
package com.telvevio.tv.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvevio.tv.ui.theme.Sable

/** Pill button: the accent gradient fills it while focused; [primary] outlines it in the accent at rest. */
@Composable
fun SableButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    primary: Boolean = false,
) {
    val src = remember { MutableInteractionSource() }
    // clickable makes the row focusable and reports focus through src, which this state reads.
    val focused by src.collectIsFocusedAsState()
    val shape = RoundedCornerShape(percent = 50)
    // Shared by the icon and the label, so both switch to OnAccent together on focus.
    val content = if (focused) Sable.OnAccent else Sable.TextPrimary
    // The caller's modifier goes first, so a focus requester handed in, such as the one from
    // Buttons, attaches to this clickable row.
    Row(
        modifier = modifier
            .clip(shape)
            .background(if (focused) Sable.AccentGradient else SolidColor(if (primary) Sable.SurfaceRaised else Sable.Surface))
            .border(1.dp, if (focused) Color.Transparent else if (primary) Sable.Accent.copy(alpha = 0.5f) else Sable.Line, shape)
            .clickable(interactionSource = src, indication = null, onClick = onClick)
            .padding(horizontal = 22.dp, vertical = 11.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description; the label carries the meaning.
        if (icon != null) Icon(icon, contentDescription = null, tint = content, modifier = Modifier.size(18.dp))
        Text(label, color = content, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
}
