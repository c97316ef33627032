package com.telvevio.tv.ui.guide

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import com.telvevio.tv.playback.PlaybackState
import com.telvevio.tv.ui.ChannelFilter
import com.telvevio.tv.ui.GuideUiState
import com.telvevio.tv.ui.GuideViewModel

/**
 * Restart lambda that recomposes GuideScreen with the arguments it captured.
 */
class GuideScreenLambda6(
    private val model: GuideViewModel,
    private val state: GuideUiState,
    private val playbackState: PlaybackState,
    private val onFilterChange: (ChannelFilter) -> Unit,
    private val onWatch: () -> Unit,
    private val onOpenSources: () -> Unit,
    private val onSearch: () -> Unit,
    private val changed: Int,
) : (Any?, Any?) -> Any? {
    override fun invoke(composer: Any?, changedFlags: Any?): Any? = run {
            val composer = composer as Composer
            changedFlags as Int
            // Setting bit 1 forces this call to be treated as changed, so recomposition is not
            // skipped.
            val changed = changed or 1
            GuideScreen(model, state, playbackState, onFilterChange, onWatch, onOpenSources, onSearch, composer, updateChangedFlags(changed))
        }
}
