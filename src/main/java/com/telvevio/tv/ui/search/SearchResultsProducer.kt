/*
 * Computes search results off the main thread after a short pause and publishes them into a
 * produceState scope.
 */
package com.telvevio.tv.ui.search

import androidx.compose.runtime.ProduceStateScope
import com.telvevio.tv.data.GuideRow
import com.telvevio.tv.data.VodItem
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Debounced search across all sources. */
internal suspend fun ProduceStateScope<SearchResults>.produceSearchResults(
    query: String,
    channelIndex: SearchIndex<GuideRow>,
    movieIndex: SearchIndex<VodItem>,
    seriesIndex: SearchIndex<VodItem>,
) {
    // A blank query clears the results at once, without waiting for the delay.
    if (query.isBlank()) {
        value = SearchResults()
        return
    }
    // If this coroutine is cancelled during the 220 ms delay, no search runs for that query.
    delay(220) // debounce typing
    value = withContext(Dispatchers.Default) {
        SearchEngine.search(query, channelIndex, movieIndex, seriesIndex, Instant.now())
    }
}
