package com.telvevio.tv.ui.vod

import com.telvevio.tv.data.Movie
import kotlinx.coroutines.CoroutineScope

/** Asks the view model to load the full details of [movie]. */
internal class MovieDetailEnsureDetails(
    private val vm: VodViewModel,
    private val movie: Movie,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Runs as an effect body, so the load happens when the effect starts.
        vm.ensureDetails(movie)
    }
}
