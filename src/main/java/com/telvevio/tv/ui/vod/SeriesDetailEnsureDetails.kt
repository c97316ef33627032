package com.telvevio.tv.ui.vod

import com.telvevio.tv.data.Series
import kotlinx.coroutines.CoroutineScope

/** Asks the view model to load the full details of [series]. */
internal class SeriesDetailEnsureDetails(
    private val vm: VodViewModel,
    private val series: Series,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Runs as an effect body, so the load happens when the effect starts.
        vm.ensureDetails(series)
    }
}
