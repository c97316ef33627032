package com.telvevio.tv.ui.search

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.utf16CodePoint
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvevio.tv.ui.vod.QueryBox
import com.telvevio.tv.ui.components.SableButton
import com.telvevio.tv.data.Channel
import com.telvevio.tv.data.VodItem
import com.telvevio.tv.data.VodKind
import com.telvevio.tv.premium.KeyCap
import com.telvevio.tv.ui.GuideViewModel
import com.telvevio.tv.ui.TimeFormat
import com.telvevio.tv.ui.nav.Section
import com.telvevio.tv.ui.theme.Sable
import com.telvevio.tv.ui.vod.VodViewModel
import java.time.Instant
import com.telvevio.tv.ui.components.ToastHost
import com.telvevio.tv.ui.components.rememberToast

private const val KEYS = "abcdefghijklmnopqrstuvwxyz1234567890"

/**
 * On-screen keyboard and query on the left, results on the right; with no query the recent
 * searches are offered instead.
 */
@Composable
internal fun SearchScreen(
    guide: GuideViewModel,
    vod: VodViewModel,
    now: Instant,
    fmt: TimeFormat,
    onSwitch: (Section) -> Unit,
    onSettings: () -> Unit,
    onOpenVod: (VodItem) -> Unit,
    onOpenItem: (Channel) -> Unit,
) {
    val guideState = remember { mutableStateOf(guide.state.value) }
    val vodState = remember { mutableStateOf(vod.state.value) }
    LaunchedEffect(guide) { guide.state.collect { guideState.value = it } }
    LaunchedEffect(vod) { vod.state.collect { vodState.value = it } }
    val query = vod.searchQuery
    val toast = rememberToast()
    val firstKey = remember { FocusRequester() }
    LaunchedEffect(Unit) { searchFocusEffect(vod, firstKey) }
    val rows = guideState.value.allRows
    val movies = VodViewModel.visibleItems(VodKind.MOVIE, vodState.value)
    val series = VodViewModel.visibleItems(VodKind.SERIES, vodState.value)
    val channelIndex = remember(rows) { SearchIndex(rows) { it.channel.name } }
    val movieIndex = remember(movies) { SearchIndex(movies) { it.title } }
    val seriesIndex = remember(series) { SearchIndex(series) { it.title } }
    val results = produceState(SearchResults(), query, channelIndex, movieIndex, seriesIndex) {
        produceSearchResults(query, channelIndex, movieIndex, seriesIndex)
    }
    val onWatchChannel: (ChannelHit) -> Unit = { onOpenItem(it.row.channel) }
    val onOpen: (VodItem) -> Unit = {
        vod.rememberSearch()
        onOpenVod(it)
    }

    Box(Modifier.fillMaxSize().background(Sable.Bg)) {
        Row(
            Modifier.fillMaxSize().padding(start = 56.dp, top = 26.dp, end = 32.dp).onKeyEvent { e ->
                // A keyboard types into the query like the on-screen keys.
                val c = e.utf16CodePoint.toChar()
                when {
                    e.type != KeyEventType.KeyDown -> false
                    e.key == Key.Backspace -> { SearchQueryAction(vod, query, 1)(); true }
                    c.isLetterOrDigit() || c == ' ' -> { SearchCharAction(c, vod, query)(); true }
                    else -> false
                }
            },
            horizontalArrangement = Arrangement.spacedBy(40.dp),
        ) {
            Column(Modifier.width(340.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("Search", color = Sable.TextPrimary, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
                    Text(fmt.time(now), color = Sable.TextMuted, fontSize = 15.sp)
                }
                QueryBox(query.ifEmpty { "Channels, movies, series…" })
                KEYS.chunked(6).forEachIndexed { r, row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        row.forEachIndexed { i, c ->
                            KeyCap(c.toString(), SearchCharAction(c, vod, query), if (r == 0 && i == 0) Modifier.focusRequester(firstKey) else Modifier)
                        }
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    SableButton("Space", SearchQueryAction(vod, query, 0))
                    SableButton("⌫", SearchQueryAction(vod, query, 1))
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    listOf(Section.Live, Section.Movies, Section.Series).forEach { SableButton(it.name, { onSwitch(it) }) }
                    SableButton("⚙", onSettings)
                }
            }
            Box(Modifier.weight(1f).fillMaxHeight()) {
                val found = results.value
                when {
                    query.isBlank() -> RecentSearches(vodState.value.recentSearches, vod)
                    found.query == query && found.channels.isEmpty() && found.movies.isEmpty() && found.series.isEmpty() ->
                        Text("No matches for “$query”", color = Sable.TextMuted, fontSize = 16.sp)
                    else -> LazyColumn(
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                        content = SearchResultsContent(results, guideState, vod, onWatchChannel, onOpen, vodState, toast),
                    )
                }
            }
        }
        ToastHost(toast, Modifier.align(Alignment.BottomCenter).padding(bottom = 32.dp))
    }
}

/** The latest queries, each typed back in on click, and a way to forget them. */
@Composable
private fun RecentSearches(recent: List<String>, vod: VodViewModel) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        if (recent.isEmpty()) {
            Text("Type to search channels, movies and series.", color = Sable.TextMuted, fontSize = 16.sp)
            return@Column
        }
        Text("Recent searches", color = Sable.TextSecondary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        recent.forEach { SableButton(it, { vod.searchQuery = it }) }
        SableButton("Clear recent searches", vod::clearRecentSearches)
    }
}
