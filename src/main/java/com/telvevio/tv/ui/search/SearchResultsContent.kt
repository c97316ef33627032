package com.telvevio.tv.ui.search

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.telvevio.tv.data.VodItem
import com.telvevio.tv.ui.GuideUiState
import com.telvevio.tv.ui.components.ToastState
import com.telvevio.tv.ui.vod.VodUiState
import com.telvevio.tv.ui.vod.VodViewModel

/**
 * Builds the search results list: a channels row, then a Movies row and a Series row, each added
 * only when it has hits, so an empty category leaves no header or gap.
 */
class SearchResultsContent(
    private val results: MutableState<SearchResults>,
    private val channelState: MutableState<GuideUiState>,
    private val vod: VodViewModel,
    private val onWatchChannel: (ChannelHit) -> Unit,
    private val onOpen: (VodItem) -> Unit,
    private val vodState: MutableState<VodUiState>,
    private val toast: ToastState,
) : Function1<LazyListScope, Unit> {
    override fun invoke(p1: LazyListScope) {
        if (!results.value.channels.isEmpty()) {
            // The fixed key "ch" cannot collide with "Movies" or "Series", which keeps each row's
            // list state stable as results change.
            p1.item(key = "ch") {
                ChannelsItemContent(
                    results = results,
                    channelState = channelState,
                    vod = vod,
                    onWatchChannel = onWatchChannel,
                )
            }
        }
        listOf("Movies" to results.value.movies, "Series" to results.value.series).forEach { (label, items) ->
            if (items.isNotEmpty()) {
                // The label doubles as the item key, so the two VOD rows stay distinct and keep
                // their place between result updates.
                p1.item(key = label) {
                    VodPlayerItem(
                        label = label,
                        items = items,
                        vod = vod,
                        onOpen = onOpen,
                        vodState = vodState,
                        toast = toast,
                    )
                }
            }
        }
    }
}
