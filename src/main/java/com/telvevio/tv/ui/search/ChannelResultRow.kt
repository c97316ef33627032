/*
 * Fills a lazy row with one ChannelResultCard per channel hit in the current search results. A
 * card shows as a favorite when its favoriteKey is in the guide state's favorites, and watching it
 * calls the callback and then records the channel with the VOD view model.
 */
package com.telvevio.tv.ui.search

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.telvevio.tv.ui.GuideUiState
import com.telvevio.tv.ui.vod.VodViewModel
import com.telvevio.tv.ui.favoriteKey

class ChannelResultRow(
    private val results: State<SearchResults>,
    private val guide: MutableState<GuideUiState>,
    private val vod: VodViewModel,
    private val onWatchChannel: (ChannelHit) -> Unit,
) : Function1<LazyListScope, Unit> {
    override fun invoke(scope: LazyListScope) {
        // Each item is keyed by its channel id, or by its row key when the id is blank, so a hit
        // with an empty id still gets a key.
        scope.items(
            items = results.value.channels,
            key = { it.row.channel.id.ifBlank { it.row.key } },
        ) { ch ->
            ChannelResultCard(
                hit = ch,
                isFavorite = favoriteKey(ch.row.channel) in guide.value.favorites,
                onWatch = {
                    onWatchChannel(ch)
                    vod.recordTypedChannel(ch.row.channel)
                },
            )
        }
    }
}
