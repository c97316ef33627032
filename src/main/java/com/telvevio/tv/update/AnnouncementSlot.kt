/*
 * Draws one of two dismiss controls, chosen by kind: 0 gives a primary "Got it" button and any
 * other value gives a settings row, both wired to onDismiss.
 */
package com.telvevio.tv.update

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.telvevio.tv.ui.components.SableButton
import com.telvevio.tv.SettingRow

internal class AnnouncementSlot(
    private val onDismiss: () -> Unit,
    private val kind: Int,
) {
    @Composable
    operator fun invoke(value: Any?) {
        when (kind) {
            // For kind 0 the argument must be a Modifier, since a null or any other type makes the
            // cast throw.
            0 -> SableButton(label = "Got it",
                onClick = onDismiss,
                modifier = value as Modifier,
                primary = true)
            else -> SettingRow("Search history", "Clear", onDismiss)
        }
    }
}
