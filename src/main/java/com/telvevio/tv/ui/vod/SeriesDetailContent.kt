/*
 * Builds the series detail body and the small objects used as its click handlers, scroll effect
 * and lazy-row item content. SeriesDetailContent lays out hero text, an optional next-up button
 * and a watchlist button. Below them it shows either a loading line, an empty message, or season
 * chips, an episode row and details of the focused episode. Season chips write the chosen season
 * into seasonState, which both resets the episode row's scroll and filters the details block.
 * Focusing an episode card writes it into focusedEpisodeState, and play actions build a
 * PlayRequest through vm.episodeRequest for onPlay.
 */
package com.telvevio.tv.ui.vod

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvevio.tv.ui.components.SableButton
import com.telvevio.tv.data.Episode
import com.telvevio.tv.data.ResumeEntry
import com.telvevio.tv.data.Series
import com.telvevio.tv.premium.KeyActivationOrEpisodeRow
import com.telvevio.tv.ui.theme.Sable
import kotlinx.coroutines.CoroutineScope
import java.util.ArrayList

/** Plays [episode] of [series], resuming when [resume] is set. */
internal class SeriesPlayNextUp(
    private val onPlay: (PlayRequest) -> Unit,
    private val vm: VodViewModel,
    private val series: Series,
    private val episode: Episode,
    private val resume: Boolean,
) : () -> Unit {
    /**
     * The resume flag is fixed when the object is built, unlike PlayEpisode, which checks progress
     * at click time.
     */
    override fun invoke() {
        val request = vm.episodeRequest(series, episode, resume)
        onPlay(request)
    }
}

/** Selects season [n]. */
internal class SelectSeason(
    private val n: Int,
    private val seasonState: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        seasonState.value = n
    }
}

/** Scrolls the episode row back to its first item. */
internal class ScrollEpisodesToStart(private val epState: LazyListState) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Jumps without animation; it runs as a LaunchedEffect keyed on the season, so it fires on
        // first composition and again on each season change.
        epState.scrollToItem(0)
    }
}

/** Plays [ep], resuming when the current UI state holds progress for it. */
internal class PlayEpisode(
    private val onPlay: (PlayRequest) -> Unit,
    private val vm: VodViewModel,
    private val sr: Series,
    private val ep: Episode,
    private val uiState: MutableState<VodUiState>,
) : () -> Unit {
    /**
     * Progress is read from the state holder when the card is clicked, so a remembered action
     * still sees the latest progress; any entry under the episode key means resume.
     */
    override fun invoke() {
        val progress = uiState.value.progress
        val episode = ep
        val resume = progress[episode.key] != null
        val request = vm.episodeRequest(sr, episode, resume)
        onPlay(request)
    }
}

/** Item content of the season row: one chip per season number in [items]. */
internal class SeasonChipItems(
    private val items: List<*>,
    private val seasonState: MutableState<Int>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index is the position in the lazy row, and the season number is read from items at
        // that position: seasons [1, 2, 4] give the chips Season 1, Season 2 and Season 4.
        val position = (index as Number).toInt()
        val n = (items[position] as Number).toInt()
        val s = "Season $n"
        val state = seasonState
        // With seasonState at 2, only the Season 2 chip is passed true.
        val selected = n == state.value
        val selectAction = remember(state, n) {
            SelectSeason(n, state)
        }
        val function = selectAction as Function0<*>
        // classId 0 routes to SeasonChip with the label, the selected flag and the select action.
        FlagArgumentContent(s, selected, function, 0)()
    }
}

/** Item content of the episode row: one card per episode in [items]. */
internal class EpisodeCardItems(
    private val items: ArrayList<*>,
    private val sr: Series,
    private val onPlay: (PlayRequest) -> Unit,
    private val vm: VodViewModel,
    private val uiState: MutableState<VodUiState>,
    private val focusedEpisodeState: MutableState<Episode?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val position = (index as Number).toInt()
        val episode = items[position] as Episode
        val series = sr
        // The card image falls back from the series backdrop to its poster.
        var backdropUrl = series.backdropUrl
        if (backdropUrl == null) {
            backdropUrl = series.posterUrl
        }
        val state = uiState
        // progress is null when uiState holds no ResumeEntry under episode.key.
        val entry = state.value.progress[episode.key] as ResumeEntry?
        val progress: Float? = entry?.progress
        // Remembered per episode; it records this episode as the one whose details are shown under
        // the row.
        val onFocus = remember(episode) {
            { focusedEpisodeState.value = episode }
        }
        val model = vm
        // The keys hold the state object rather than its value, so changes in progress do not
        // recreate the action.
        val play = remember(onPlay, model, series, episode, state) {
            PlayEpisode(onPlay, model, series, episode, state)
        }
        EpisodeCard(episode, backdropUrl, progress, onFocus, play)
    }
}

/**
 * Body of the series detail screen: hero text, next-up / watchlist buttons,
 * season chips, the episode row and details of the focused episode.
 */
internal class SeriesDetailContent(
    private val sr: Series,
    private val seasonState: MutableState<Int>,
    private val episodes: ArrayList<*>,
    private val uiState: MutableState<VodUiState>,
    private val onPlay: (PlayRequest) -> Unit,
    private val vm: VodViewModel,
    private val nextUp: Pair<*, *>?,
    private val playFocus: FocusRequester,
    private val inList: Boolean,
    private val focusedEpisodeState: MutableState<Episode?>,
) {
    @Suppress("UNCHECKED_CAST")
    @OptIn(ExperimentalComposeUiApi::class)
    @Composable
    operator fun invoke() {
        val companion = Modifier.Companion
        val modifier = Modifier.fillMaxSize().padding(top = 44.dp)
        val top = Arrangement.Top
        val horizontal = Alignment.Start
        Column(modifier, top, horizontal) {
            val startPadding = 56.dp
            val heroModifier = companion.padding(start = startPadding).width(560.dp)
            val gap = 8.dp
            val series = sr
            val model = vm
            val function = onPlay
            Column(heroModifier, Arrangement.spacedBy(gap), horizontal) {
                HeroText(series.toHero(), Modifier, 36, 2)
                Spacer(companion.height(4.dp))
                Row(companion, Arrangement.spacedBy(12.dp), Alignment.Top) {
                    val pair = nextUp
                    val requester = playFocus
                    if (pair != null) {
                        // nextUp must hold an Episode first and a Boolean second; with true the
                        // label reads Resume followed by the episode label, otherwise Play.
                        val first = pair.first as Episode
                        val resume = pair.second as Boolean
                        val s = if (resume) {
                            "\u25b6  Resume " + first.label
                        } else {
                            "\u25b6  Play " + first.label
                        }
                        val nextUpModifier = companion.focusRequester(requester)
                        // resume is one of the keys, so if the same episode switches from play to
                        // resume, a new action is built.
                        val playNextUp = remember(function, model, series, first, resume) {
                            SeriesPlayNextUp(function, model, series, first, resume)
                        }
                        SableButton(s, playNextUp, nextUpModifier, null, true)
                    }
                    val s = if (inList) "\u2713  On Watchlist" else "+  Watchlist"
                    val toggleWatchlist = remember(model, series) {
                        WatchlistToggle(model, 5, series)
                    }
                    // Without a next-up button the watchlist button takes the initial focus.
                    SableButton(
                        s, toggleWatchlist,
                        if (pair == null) companion.focusRequester(requester) else companion, null, false,
                    )
                }
            }
            Spacer(companion.height(16.dp))
            // Exactly one of three bodies is shown: a loading line before details load, a message
            // when loaded with no episodes, otherwise the seasons and episodes.
            if (!series.detailsLoaded) {
                val loadingModifier = companion.padding(start = startPadding)
                Box(loadingModifier) {
                    LoadingLineContent("Loading episodes\u2026")()
                }
            } else if (series.episodes.isEmpty()) {
                val color = Sable.TextSecondary
                Text(
                    "No episodes available.",
                    companion.padding(start = startPadding), color,
                )
            } else {
                val size = series.seasons.size
                val state = seasonState
                // The season chips are only shown when there is more than one season.
                if (size > 1) {
                    val verticalPadding = 0.dp
                    val padding = PaddingValues(horizontal = startPadding, vertical = verticalPadding)
                    val aligned = Arrangement.spacedBy(gap)
                    // focusRestorer sends focus back to the last focused chip when focus re-enters
                    // the row, instead of to the first item.
                    val seasonRowModifier = Modifier.focusRestorer()
                    // Season numbers are used as the LazyRow item keys, so they must be distinct.
                    val seasonRow = remember(series, state) { SeasonChipItems(series.seasons, state) }
                    LazyRow(seasonRowModifier, contentPadding = padding, horizontalArrangement = aligned) {
                        items(size, key = { series.seasons[it] }) { seasonRow(this, it) }
                    }
                }
                val episodeListState = rememberLazyListState()
                // Reading the value here makes this block recompose when the season changes, which
                // restarts the effect below.
                val season: Int = state.value
                val scrollToStart = remember(episodeListState) {
                    ScrollEpisodesToStart(episodeListState)
                }
                // Each time another season is chosen, the episode row jumps back to its first
                // item; the effect object is reused because it depends only on the list state.
                LaunchedEffect(season, block = scrollToStart)
                val episodeGap = 14.dp
                val padding = PaddingValues(horizontal = startPadding, vertical = episodeGap)
                val aligned = Arrangement.spacedBy(episodeGap)
                val episodeRowModifier = Modifier.focusRestorer()
                val list = episodes
                // The remember keys leave out focusedEpisodeState, so a new state holder alone
                // does not rebuild the row content.
                val episodeItems = remember(list, series, uiState, function, model) {
                    KeyActivationOrEpisodeRow(list as ArrayList<Any?>, series, function as (Any?) -> Any?, model, uiState as MutableState<Any?>, focusedEpisodeState as MutableState<Any?>)
                }
                // The row shares episodeListState with the scroll effect, which is how the reset
                // reaches it.
                LazyRow(episodeRowModifier, episodeListState, padding, horizontalArrangement = aligned) { episodeItems(this) }
                // Details are only shown for a focused episode of the selected season.
                var value = focusedEpisodeState.value
                if (value != null) {
                    val selectedSeason = state.value
                    // With an episode of season 2 focused while season 1 is selected, value
                    // becomes null and no details are drawn.
                    if (value.season != selectedSeason) {
                        value = null
                    }
                } else {
                    value = null
                }
                if (value != null) {
                    val detailsModifier = companion.padding(start = startPadding, end = 120.dp)
                    Column(detailsModifier, Arrangement.spacedBy(3.dp), horizontal) {
                        val label = value.label
                        val runtime = formatRuntime(value.durationMin)
                        // Any null among the label, the title and the formatted runtime is left
                        // out, so with a null title the line reads label · runtime.
                        Text(
                            listOfNotNull(label, value.title, runtime).joinToString("  \u00b7  "),
                            Modifier, Sable.TextPrimary, 14.sp, null,
                            FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 1,
                        )
                        val plot = value.plot
                        // The plot line appears only when plot is non-null and is cut to two
                        // lines.
                        if (plot != null) {
                            Text(
                                plot, Modifier, Sable.TextSecondary, 13.sp,
                                overflow = TextOverflow.Ellipsis, maxLines = 2,
                            )
                        }
                    }
                }
            }
        }
    }
}
