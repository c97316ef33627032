/*
 * Draws one of four badge composables with the same captured modifier, chosen by classId: 0 is
 * FreeWatermark, 1 the vod PausedBadge, 2 WatchlistBadge.
 */
package com.telvevio.tv.premium

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.telvevio.tv.ui.vod.WatchlistBadge
import com.telvevio.tv.ui.guide.PausedBadge as GuidePausedBadge
import com.telvevio.tv.ui.vod.PausedBadge
import com.telvevio.tv.ui.components.FreeWatermark

/**
 * Restart lambda shared by several modifier-only composables; [classId] selects which one
 * is re-invoked.
 */
class BadgeContent(
    private val modifier: Modifier,
    private val classId: Int,
) {
    @Composable
    operator fun invoke() {
        // Any other classId, including negatives, falls through to the guide's PausedBadge.
        when (classId) {
            0 -> FreeWatermark(modifier)
            1 -> PausedBadge(modifier)
            2 -> WatchlistBadge(modifier)
            else -> GuidePausedBadge(modifier)
        }
    }
}
