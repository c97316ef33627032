/*
 * Suspend effect that marks the live guide as active on the view model, then schedules a preview
 * by calling schedulePreview with true.
 */
package com.telvevio.tv.ui.guide

import com.telvevio.tv.ui.GuideViewModel
import kotlinx.coroutines.CoroutineScope

class GuideScreenPreviewEffect(
    private val vm: GuideViewModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        vm.liveActive = true
        vm.schedulePreview(true)
    }
}
