/*
 * Builds the movie detail body and the click actions behind its buttons. MovieDetailContent lays
 * out hero text, credits, an optional loading line and a row of buttons. Each button gets a
 * MoviePlayAction or WatchlistToggle held with remember, so the same object is kept across
 * recompositions until its keys change. MoviePlayAction turns the movie into a PlayRequest through
 * vm.movieRequest and hands it to onPlay. The first button in the row is tied to playFocus so that
 * focus can be moved there.
 */
package com.telvevio.tv.ui.vod

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import com.telvevio.tv.ui.components.SableButton
import com.telvevio.tv.data.Movie
import com.telvevio.tv.data.ResumeEntry

/** Starts [movie]; [classId] 0 resumes from the saved position, any other value plays from the start. */
internal class MoviePlayAction(
    private val onPlay: (PlayRequest) -> Unit,
    private val vm: VodViewModel,
    private val movie: Movie,
    private val classId: Int,
) : () -> Unit {
    override fun invoke() {
        // Case 1 is the Start over button and case 2 the plain Play button; both pass false to
        // movieRequest, so the else branch does the same as case 1.
        when (classId) {
            0 -> {
                val request = vm.movieRequest(movie, true)
                onPlay(request)
            }
            1 -> {
                val request = vm.movieRequest(movie, false)
                onPlay(request)
            }
            else -> {
                val request = vm.movieRequest(movie, false)
                onPlay(request)
            }
        }
    }
}

/** Body of the movie detail screen: hero text, credits and the play / watchlist buttons. */
internal class MovieDetailContent(
    private val m: Movie,
    private val resume: ResumeEntry?,
    private val playFocus: FocusRequester,
    private val onPlay: (PlayRequest) -> Unit,
    private val vm: VodViewModel,
    private val inList: Boolean,
) {
    @Composable
    operator fun invoke() {
        val companion = Modifier.Companion
        val modifier = companion.padding(start = 56.dp, top = 64.dp).width(540.dp)
        Column(modifier, Arrangement.spacedBy(10.dp), Alignment.Start) {
            val movie = m
            HeroText(movie.toHero(), Modifier, 40, 5)
            TextPairContent(0, movie.director, movie.cast)()
            // The loading line stays under the credits until detailsLoaded becomes true.
            if (!movie.detailsLoaded) {
                LoadingLineContent(null)()
            }
            Spacer(companion.height(8.dp))
            Row(companion, Arrangement.spacedBy(12.dp), Alignment.Top) {
                val model = vm
                val entry = resume
                val requester = playFocus
                val function = onPlay
                if (entry != null) {
                    // Minutes left are whole minutes rounded down with a floor of 1: 600,000 ms
                    // left shows 10m, while 50,000 ms left gives 0 and is shown as 1m, as is any
                    // negative remainder.
                    val s = "\u25b6  Resume \u00b7 " +
                        ((entry.durationMs - entry.positionMs) / 60000).coerceAtLeast(1L) + "m left"
                    // When a resume entry exists, only the Resume button takes playFocus and Start
                    // over does not; otherwise the Play button takes it.
                    val playModifier = companion.focusRequester(requester)
                    val resumeAction = remember(function, model, movie) {
                        MoviePlayAction(function, model, movie, 0)
                    }
                    SableButton(s, resumeAction, playModifier, null, true)
                    val restartAction = remember(function, model, movie) {
                        MoviePlayAction(function, model, movie, 1)
                    }
                    SableButton("Start over", restartAction)
                } else {
                    val playModifier = companion.focusRequester(requester)
                    val playAction = remember(function, model, movie) {
                        MoviePlayAction(function, model, movie, 2)
                    }
                    SableButton("\u25b6  Play", playAction, playModifier, null, true)
                }
                val s = if (inList) "\u2713  On Watchlist" else "+  Watchlist"
                // The action is keyed only on the model and the movie, so a change of inList
                // relabels the button without recreating the action.
                val watchlistAction = remember(model, movie) {
                    WatchlistToggle(model, 4, movie)
                }
                SableButton(s, watchlistAction)
            }
        }
    }
}
