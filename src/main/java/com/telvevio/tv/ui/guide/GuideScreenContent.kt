/*
 * Captures the guide view model, the UI state, the playback state and the navigation callbacks, so
 * the guide screen can later be drawn as a parameterless composable. Invoking it passes all of
 * them unchanged to GuideScreen.
 */
package com.telvevio.tv.ui.guide

import androidx.compose.runtime.Composable
import com.telvevio.tv.playback.PlaybackState
import com.telvevio.tv.ui.GuideUiState
import com.telvevio.tv.ui.GuideViewModel
import com.telvevio.tv.ui.nav.Section

class GuideScreenContent(
    private val model: GuideViewModel,
    private val state: GuideUiState,
    private val playbackState: PlaybackState,
    private val onSwitch: (Section) -> Unit,
    private val onSettings: () -> Unit,
    private val onOpenCategories: () -> Unit,
    private val onWatch: () -> Unit,
) {
    @Composable
    operator fun invoke() = GuideScreen(model, state, playbackState, onSwitch, onSettings, onOpenCategories, onWatch)
}
