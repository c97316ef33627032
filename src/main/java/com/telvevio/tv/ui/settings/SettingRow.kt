/*
 * Draws one focusable settings row: a title with a muted value line under it, and an optional
 * accent-coloured hint on the right that says what OK does. The whole row is one clickable
 * Surface, so the D-pad focuses and activates it as a single unit.
 */
package com.telvevio.tv.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import com.telvevio.tv.ui.player.PlayerMuted
import com.telvevio.tv.ui.player.PlayerPlum
import com.telvevio.tv.ui.player.playerBadgeStyle
import com.telvevio.tv.ui.player.playerBodyStyle

@Composable
internal fun SettingRow(
    title: String,
    value: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    actionLabel: String? = null,
) {
    // The container is transparent at rest and turns the plum accent at 22% opacity when focused,
    // which is how the focused row stands out.
    Surface(
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = Color.Transparent,
            focusedContainerColor = PlayerPlum.copy(alpha = 0.22f),
        ),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text column all the width the action label does not need, which
            // pushes the label to the right edge.
            Column(modifier = Modifier.weight(1f).padding(vertical = 8.dp)) {
                Text(title, style = playerBodyStyle)
                Text(value, style = playerBodyStyle, color = PlayerMuted)
            }
            if (actionLabel != null) {
                // What OK does on this row.
                Text(
                    actionLabel,
                    style = playerBadgeStyle,
                    color = PlayerPlum,
                    modifier = Modifier.padding(start = 12.dp),
                )
            }
        }
    }
}
