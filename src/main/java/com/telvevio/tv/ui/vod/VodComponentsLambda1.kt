package com.telvevio.tv.ui.vod

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.Modifier
import coil3.util.HeroText

/**
 * Re-runs HeroText with its captured arguments. Both classId branches make the identical call, so
 * the value of classId does not change the outcome.
 */
class VodComponentsLambda1(
    private val data: HeroData,
    private val modifier: Modifier,
    private val first: Int,
    private val second: Int,
    private val flags: Int,
    private val third: Int,
    private val classId: Int,
) : Function2<ComposerImpl, Int, Unit> {
    /**
     * third is passed after the updated flags, exactly as it was captured.
     */
    override fun invoke(composer: ComposerImpl, changed: Int) {
        when (classId) {
            0 -> HeroText(
                data,
                modifier,
                first,
                second,
                composer,
                AnchoredGroupPath.updateChangedFlags(flags or 1),
                third,
            )

            else -> HeroText(
                data,
                modifier,
                first,
                second,
                composer,
                AnchoredGroupPath.updateChangedFlags(flags or 1),
                third,
            )
        }
    }
}
