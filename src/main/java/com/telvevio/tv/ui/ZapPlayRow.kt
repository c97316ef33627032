package com.telvevio.tv.ui

import kotlinx.coroutines.delay

/**
 * Debounced channel-zapping play: waits a short settle delay of 250ms before calling
 * [GuideViewModel.playRow], so a rapid burst of presses can settle before playback starts.
 */
internal suspend fun GuideViewModel.zapPlayRow(idx: Int) {
    delay(250)
    // The false second argument is passed on to playRow for every debounced play.
    playRow(idx, false)
}
