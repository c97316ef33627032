/*
 * Draws the guide's error view: the error message as a title-sized text, followed by a row holding
 * a primary "Try again" button and a "Settings" button. "Try again" calls the view model's
 * retryFirstLoad directly, while "Settings" runs the supplied callback.
 */
package com.telvevio.tv.ui.guide

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.telvevio.tv.ui.components.SableButton
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telvevio.tv.ui.GuideUiState
import com.telvevio.tv.ui.GuideViewModel
import com.telvevio.tv.ui.theme.Sable

class GuideScreenErrorContent(
    private val state: GuideUiState,
    private val vm: GuideViewModel,
    private val onSettings: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        Text(
            modifier = Modifier,
            text = state.error.orEmpty(), color = Sable.TextPrimary,
            style = MaterialTheme.typography.titleMedium,
        )
        Row(modifier = Modifier, horizontalArrangement =
            Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            SableButton("Try again", vm::retryFirstLoad, primary = true)
            SableButton("Settings", onSettings)
        }
    }
}
