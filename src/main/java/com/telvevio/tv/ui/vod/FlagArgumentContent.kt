/*
 * Wraps a call to one of four composables, each taking a value, a Boolean and a second value, in
 * an object whose invoke makes that call with casts to the expected types. The Boolean goes
 * through unchanged, and a classId that does not match the argument types shows up only as a
 * ClassCastException when invoke runs.
 */
package com.telvevio.tv.ui.vod

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.media3.exoplayer.ExoPlayer
import com.telvevio.tv.premium.KeyEntry
import com.telvevio.tv.ui.player.VideoSurface
import com.telvevio.tv.ui.search.ChannelHit
import com.telvevio.tv.ui.search.ChannelResultCard

/**
 * Recomposes one of the composables taking an object, a flag and a second object;
 * [classId] selects SeasonChip (0), KeyEntry (1), VideoSurface (2) or ChannelResultCard.
 */
internal class FlagArgumentContent(
    private val first: Any?,
    private val flag: Boolean,
    private val second: Any?,
    private val classId: Int,
) {

    /**
     * Fixes classId to 1, so objects built this way call KeyEntry, with the flag moved to the
     * first argument.
     */
    constructor(flag: Boolean, first: Function1<*, *>, second: Function0<*>) :
        this(first, flag, second, 1)

    @Suppress("UNCHECKED_CAST")
    @Composable
    operator fun invoke() {
        when (classId) {
            0 -> {
                SeasonChip(first as String, flag, second as () -> Unit)
            }
            1 -> {
                KeyEntry(flag, first as (String) -> Unit, second as () -> Unit)
            }
            2 -> {
                // For VideoSurface the second object must be a Modifier and is passed last, after
                // the player and the flag.
                val modifier = second as Modifier
                VideoSurface(first as ExoPlayer, flag, modifier)
            }
            else -> {
                ChannelResultCard(first as ChannelHit, flag, second as () -> Unit)
            }
        }
    }
}
