package com.telvevio.tv.ui.vod

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.Modifier
import androidx.media3.exoplayer.ExoPlayerImpl
import coil3.util.UtilsKt
import com.telvevio.tv.premium.PremiumScreenKt
import com.telvevio.tv.ui.search.ChannelHit
import kotlin.ExceptionsKt

/**
 * Recomposes one of the composables taking an object, a flag and a second object;
 * [classId] selects SeasonChip (0), KeyEntry (1), VideoSurface (2) or ChannelResultCard.
 */
internal class DetailScreensLambda7(
    private val first: Any?,
    private val flag: Boolean,
    private val second: Any?,
    private val changed: Int,
    private val classId: Int,
) : Function2<Any?, Any?, Any?> {

    /**
     * Secondary constructor for KeyEntry: the flag comes first and classId is fixed at 1.
     */
    constructor(flag: Boolean, first: Function1<*, *>, second: Function0<*>, changed: Int) :
        this(first, flag, second, changed, 1)

    override fun invoke(composer: Any?, force: Any?): Any? {
        val impl = composer as ComposerImpl
        when (classId) {
            0 -> {
                // Each branch casts first and second to the types its composable expects. A
                // classId that does not match the stored objects throws ClassCastException.
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(changed or 1)
                ExceptionsKt.SeasonChip(first as String, flag, second as Function0<*>, impl, updateChangedFlags)
            }
            1 -> {
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(changed or 1)
                PremiumScreenKt.KeyEntry(flag, first as Function1<*, *>, second as Function0<*>, impl, updateChangedFlags)
            }
            2 -> {
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(changed or 1)
                // Here the second object is a Modifier, not a callback as in the other branches.
                val modifier = second as Modifier
                ExceptionsKt.VideoSurface(first as ExoPlayerImpl, flag, modifier, impl, updateChangedFlags)
            }
            else -> {
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(changed or 1)
                UtilsKt.ChannelResultCard(first as ChannelHit, flag, second as Function0<*>, impl, updateChangedFlags)
            }
        }
        return Unit
    }
}
