package com.telvevio.tv.premium

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import com.telvevio.tv.ui.guide.WatchlistBadge
import com.telvevio.tv.ui.guide.PausedBadge as GuidePausedBadge
import com.telvevio.tv.ui.player.PausedBadge

/**
 * Restart lambda shared by several modifier-only composables; [classId] selects which one
 * is re-invoked.
 */
class FreeTierLambda2(
    private val modifier: Modifier,
    private val changed: Int,
    private val classId: Int,
) : Function2<Any?, Any?, Unit> {
    /**
     * Same restart contract as FreeTierLambda1: p1 is the Composer, p2 is ignored and the captured
     * flags are forced with bit 1.
     */
    override fun invoke(p1: Any?, p2: Any?) {
        val composer = p1 as Composer
        p2 as Int
        val flags = updateChangedFlags(changed or 1)
        // Any classId other than 0, 1 or 2 re-invokes the guide's PausedBadge, not the player's.
        when (classId) {
            0 -> FreeWatermark(modifier, composer, flags)
            1 -> PausedBadge(modifier, composer, flags)
            2 -> WatchlistBadge(modifier, composer, flags)
            else -> GuidePausedBadge(modifier, composer, flags)
        }
    }
}
