// Stand-in for the three members of androidx.tv:tv-material that the app calls (Surface,
// ClickableSurfaceDefaults, Text), which no registry serves. Built on compose-foundation and
// material3: a focusable, clickable surface whose colour follows focus, and plain text.
package androidx.tv.material3

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle

class ClickableSurfaceColors(val containerColor: Color, val focusedContainerColor: Color)

object ClickableSurfaceDefaults {
    fun colors(containerColor: Color, focusedContainerColor: Color) =
        ClickableSurfaceColors(containerColor, focusedContainerColor)
}

@Composable
fun Surface(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    colors: ClickableSurfaceColors,
    content: @Composable BoxScope.() -> Unit,
) {
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    // Only the background follows focus here, whereas the tv-material Surface also scales up when
    // focused.
    Box(
        modifier
            .background(if (focused) colors.focusedContainerColor else colors.containerColor)
            .clickable(interactionSource = interaction, indication = null, onClick = onClick),
        content = content,
    )
}

@Composable
fun Text(text: String, style: TextStyle, modifier: Modifier = Modifier, color: Color = Color.Unspecified) =
    androidx.compose.material3.Text(text, modifier, color = color, style = style)
