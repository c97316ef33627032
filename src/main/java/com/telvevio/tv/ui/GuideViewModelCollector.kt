/*
 * Handles emissions from the guide view model's flows, with classId picking the branch: source,
 * favorites, playback state, or the two arrangement preference flows. Each branch writes straight
 * to the view model's jobs, cached data and state flow.
 */
package com.telvevio.tv.ui

import androidx.lifecycle.viewModelScope
import com.telvevio.tv.data.Source
import com.telvevio.tv.playback.PlaybackState
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import com.telvevio.tv.ui.GuideViewModel.Companion.refilter

/** Collector shared by the view model's flows; [classId] picks the flow being handled. */
internal class GuideViewModelCollector(
    private val viewModel: GuideViewModel,
    private val classId: Int,
) : FlowCollector<Any?> {
    override suspend fun emit(item: Any?) {
        when (classId) {
        0 -> {
            val value = item as Source
                // A new source makes all old data stale, so in-flight load and update jobs are
                // cancelled and the cached channels, EPG and pending update are cleared before any
                // new load starts.
                viewModel.loadJob?.cancel()
                viewModel.updateJob?.cancel()
                viewModel._update.value = null
                viewModel.channels = null
                viewModel.epg = emptyMap()
                if (value.isConfigured) {
                    viewModel._state.update { it.copy(true, null, false) }
                    viewModel.loadJob = viewModel.viewModelScope.launch { viewModel.loadSource(value) }
                } else viewModel._state.update { GuideUiState(loading = true) }
        }
        1 -> {
            val fav = item as Set<String>
                viewModel._state.update {
                    it.copy(favorites = fav).refilter(true)
                }
        }
        2 -> {
            val ps = item as PlaybackState
                // Acts only when playback has ended while a catch-up position is set, and a chunk
                // end is recorded.
                if (!ps.ended || viewModel._state.value.catchupFrom == null) return
                val chunkEnd = viewModel.catchupChunkEnd ?: return
                // If the chunk ended less than 15 s ago, or is still in the future, playback goes
                // live; a chunk that ended 2 min ago resumes from chunkEnd instead.
                if (Duration.between(chunkEnd, Instant.now())
                        .toMillis() < 15_000
                ) viewModel.goLive() else viewModel.watchFrom(chunkEnd)
        }
        3, 4 -> viewModel.rearrange()
        else -> viewModel.rearrange()
        }
    }
}
