/*
 * Each collect call suspends for as long as its flow stays active, so each needs its own
 * coroutine. The number passed selects the GuideViewModelCollector branch that handles that flow.
 */
package com.telvevio.tv.ui

import kotlinx.coroutines.delay

internal suspend fun GuideViewModel.collectSource() {
    store.source.collect(GuideViewModelCollector(this, 0))
}

internal suspend fun GuideViewModel.collectFavorites() {
    store.favorites.collect(GuideViewModelCollector(this, 1))
}

internal suspend fun GuideViewModel.collectPlayback() {
    playback.state.collect(GuideViewModelCollector(this, 2))
}

internal suspend fun GuideViewModel.collectLivePrefs() {
    store.livePrefs.collect(GuideViewModelCollector(this, 3))
}

internal suspend fun GuideViewModel.collectCategoryPrefs() {
    store.categoryPrefs.collect(GuideViewModelCollector(this, 4))
}

internal suspend fun GuideViewModel.updateLoop() {
    // Check every ten minutes whether an update is due.
    while (true) {
        // Waiting before checking means the first check runs ten minutes after the loop starts;
        // cancelling the coroutine ends the loop here.
        delay(600_000L)
        updateIfDue()
    }
}
