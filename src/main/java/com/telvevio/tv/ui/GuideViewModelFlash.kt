package com.telvevio.tv.ui

import kotlinx.coroutines.delay

/** Auto-dismiss a failed update status banner after a few seconds. */
internal suspend fun GuideViewModel.flashUpdateStatus() {
    delay(5000)
    // Only a failed banner is cleared; a newer non-failed status set during the wait stays.
    if (_update.value?.failed == true) _update.value = null
}
