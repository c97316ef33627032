/*
 * Emits a spinner and a loading message for the guide.
 */
package com.telvevio.tv.ui.guide

import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telvevio.tv.ui.theme.Sable

/** Loading indicator and message shown while the guide is being loaded. */
object GuideLoadingContent {
    /**
     * As an operator invoke, GuideLoadingContent() reads like a composable call; both children go
     * straight into the caller's layout, whose Column stacks them.
     */
    @Composable
    operator fun invoke() {
        CircularProgressIndicator(Modifier.size(36.dp), color = Sable.Accent, strokeWidth = 3.dp)
        Text("Loading channels and guide…", color = Sable.TextSecondary)
    }
}
