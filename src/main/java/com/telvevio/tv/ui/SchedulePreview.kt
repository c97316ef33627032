/*
 * After 550 ms unless immediate, plays whichever row is then selected, if liveActive.
 */
package com.telvevio.tv.ui

import kotlinx.coroutines.delay

private suspend fun GuideViewModel.schedulePreview(immediate: Boolean) {
    if (!immediate) delay(550L)
    if (liveActive) playRow(_state.value.selectedRow, false)
}
