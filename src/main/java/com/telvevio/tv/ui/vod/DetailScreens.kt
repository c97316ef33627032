/*
 * Builds the movie and series detail pages. Each page reads VodViewModel state and swaps the item
 * it was given for its detailed copy through resolve once that copy is loaded. It then launches
 * effects keyed on the item's key and passes the page content to DetailFrame. The movie page
 * collects state with collectAsState. The series page copies vm.state into a remembered holder
 * that it updates itself, and also works out the next-up episode and the season to show.
 */
package com.telvevio.tv.ui.vod

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import com.telvevio.tv.data.Episode
import com.telvevio.tv.data.Movie
import com.telvevio.tv.data.Series
import com.telvevio.tv.ui.TimeFormat
import com.telvevio.tv.ui.guide.ClockBlock
import com.telvevio.tv.ui.theme.Sable
import java.time.Instant

@Composable
internal fun MovieDetailScreen(movie: Movie, vm: VodViewModel, now: Instant, fmt: TimeFormat, onPlay: (PlayRequest) -> Unit) {
    val state by vm.state.collectAsState()
    // The cast throws if the detailed copy stored under this key is not a Movie.
    val m = state.resolve(movie) as Movie
    val playFocus = remember { FocusRequester() }
    // Both effects are keyed on movie.key rather than on m, so they run once per movie and are not
    // restarted when the detailed copy arrives.
    LaunchedEffect(movie.key, block = MovieDetailEnsureDetails(vm, movie))
    LaunchedEffect(movie.key, block = MovieDetailFocusPlay(playFocus))
    DetailFrame(m.backdropUrl, m.posterUrl, now, fmt) {
        // Progress and favourite status are looked up by key on every recomposition.
        // MovieDetailContent(...) builds a value that is invoked at once with ().
        MovieDetailContent(m, state.progress[m.key], playFocus, onPlay, vm, m.key in state.favorites)()
    }
}

@Composable
internal fun SeriesDetailScreen(series: Series, vm: VodViewModel, now: Instant, fmt: TimeFormat, onPlay: (PlayRequest) -> Unit) {
    // Seeded with the current value so the first frame has data before the collector below runs. A
    // different vm resets it.
    val uiState = remember(vm) { mutableStateOf(vm.state.value) }
    LaunchedEffect(vm) { vm.state.collect { uiState.value = it } }
    val sr = uiState.value.resolve(series) as Series
    val playFocus = remember { FocusRequester() }
    // The series' saved episode resumes; without one the first episode plays from the start.
    val saved = uiState.value.progress.values.filter { it.seriesKey == sr.key }.maxByOrNull { it.updatedAt }
    // If the latest saved entry for this series has key E3 and E3 is in the episode list, nextUp
    // is E3 paired with true. If there is no entry, or its key is not among the episodes, nextUp
    // is the first episode paired with false. With no episodes it is null.
    val nextUp = sr.episodes.firstOrNull { it.key == saved?.key }?.let { it to true } ?: sr.episodes.firstOrNull()?.let { it to false }
    // Also keyed on detailsLoaded, so the season is picked again once details bring the episodes.
    // The fallbacks are the first listed season, then season 1.
    val seasonState = remember(sr.key, sr.detailsLoaded) { mutableStateOf(nextUp?.first?.season ?: sr.seasons.firstOrNull() ?: 1) }
    val focusedEpisode = remember(sr.key) { mutableStateOf<Episode?>(null) }
    LaunchedEffect(series.key, block = SeriesDetailEnsureDetails(vm, series))
    // Keying on nextUp != null restarts the focus effect when a playable episode first appears.
    LaunchedEffect(series.key, nextUp != null, block = SeriesDetailFocusPlay(playFocus))
    DetailFrame(sr.backdropUrl, sr.posterUrl, now, fmt) {
        // The episode list is filtered again to the selected season on every recomposition.
        SeriesDetailContent(
            sr, seasonState, sr.episodes.filterTo(ArrayList()) { it.season == seasonState.value }, uiState, onPlay, vm,
            nextUp, playFocus, sr.key in uiState.value.favorites, focusedEpisode,
        )()
    }
}

/** Backdrop, the screen's [content] and the clock in the top-end corner. */
@Composable
private fun DetailFrame(backdropUrl: String?, posterUrl: String?, now: Instant, fmt: TimeFormat, content: @Composable () -> Unit) {
    Box(Modifier.fillMaxSize().background(Sable.Bg)) {
        // Children draw in order, so the backdrop sits under the content and the clock sits on
        // top.
        Backdrop(backdropUrl, posterUrl, Modifier.fillMaxSize())
        content()
        ClockBlock(now, fmt, Modifier.align(Alignment.TopEnd).padding(top = 28.dp, end = 48.dp))
    }
}
