/*
 * Builds the search results list from up to three sections, Channels, Movies and Series, each a
 * header over a horizontal lazy row. A section is added only when its result list is non-empty.
 * SearchResultsContent picks the sections from the current SearchResults, while
 * ChannelsItemContent and VodItemsContent lay out the header and row and hand the row items to
 * ChannelResultRow and VodResultRow.
 */
package com.telvevio.tv.ui.search

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvevio.tv.data.VodItem
import com.telvevio.tv.ui.GuideUiState
import com.telvevio.tv.ui.components.ToastState
import com.telvevio.tv.ui.theme.Sable
import com.telvevio.tv.ui.vod.VodUiState
import com.telvevio.tv.ui.vod.VodViewModel

class SearchResultsContent(
    private val results: State<SearchResults>,
    private val channelState: MutableState<GuideUiState>,
    private val vod: VodViewModel,
    private val onWatchChannel: (ChannelHit) -> Unit,
    private val onOpen: (VodItem) -> Unit,
    private val vodState: MutableState<VodUiState>,
    private val toast: ToastState,
) : Function1<LazyListScope, Unit> {
    override fun invoke(scope: LazyListScope) {
        if (!results.value.channels.isEmpty()) {
            // The section keys "ch", "Movies" and "Series" are fixed and distinct, so each section
            // keeps one stable key in the list.
            scope.item(key = "ch") {
                ChannelsItemContent(
                    results = results,
                    channelState = channelState,
                    vod = vod,
                    onWatchChannel = onWatchChannel,
                )
            }
        }
        // Movies always come before Series because of the order of this list. For example, a query
        // with no series hits yields only the Channels and Movies sections, or just Movies if no
        // channels match either.
        listOf("Movies" to results.value.movies, "Series" to results.value.series).forEach { (label, items) ->
            if (items.isNotEmpty()) {
                scope.item(key = label) {
                    VodItemsContent(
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

@Composable
private fun ResultsHeader(label: String) {
    Text(label, color = Sable.TextSecondary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
}

/** "Channels" header over a row of [ChannelResultCard]s. */
@Composable
internal fun ChannelsItemContent(
    results: State<SearchResults>,
    channelState: MutableState<GuideUiState>,
    vod: VodViewModel,
    onWatchChannel: (ChannelHit) -> Unit,
) {
    Column {
        ResultsHeader("Channels")
        // The row's content is the ChannelResultRow object itself, which can act as the
        // LazyListScope lambda because it implements Function1.
        LazyRow(
            contentPadding = PaddingValues(vertical = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            content = ChannelResultRow(results, channelState, vod, onWatchChannel),
        )
    }
}

/** "Movies" or "Series" header over a row of posters. */
@Composable
internal fun VodItemsContent(
    label: String,
    items: List<VodItem>,
    vod: VodViewModel,
    onOpen: (VodItem) -> Unit,
    vodState: MutableState<VodUiState>,
    toast: ToastState,
) {
    Column {
        ResultsHeader(label)
        // Uses the same 14 dp padding and spacing as the channel row, with the VOD items supplied
        // through VodResultRow.
        LazyRow(
            contentPadding = PaddingValues(vertical = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            content = VodResultRow(items, vod, onOpen, vodState, toast),
        )
    }
}
