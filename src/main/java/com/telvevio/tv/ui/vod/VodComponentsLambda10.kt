package com.telvevio.tv.ui.vod

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.Modifier
import coil3.util.FocusFrame_AxmokPg

/**
 * Re-runs FocusFrame_AxmokPg with all captured arguments in their original order. Only flags gets
 * its lowest bit set; eighth follows it unchanged.
 */
class VodComponentsLambda10(
    private val first: Float,
    private val second: Float,
    private val third: () -> Unit,
    private val fourth: () -> Unit,
    private val fifth: Modifier,
    private val sixth: () -> Unit,
    private val seventh: ComposableLambdaImpl,
    private val flags: Int,
    private val eighth: Int,
) : Function2<ComposerImpl, Int, Unit> {
    override fun invoke(composer: ComposerImpl, changed: Int) {
        FocusFrame_AxmokPg(
            first,
            second,
            third,
            fourth,
            fifth,
            sixth,
            seventh,
            composer,
            AnchoredGroupPath.updateChangedFlags(flags or 1),
            eighth,
        )
    }
}
