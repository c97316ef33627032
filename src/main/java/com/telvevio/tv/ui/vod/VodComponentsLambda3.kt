package com.telvevio.tv.ui.vod

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import coil3.util.MetaRow

/**
 * Re-runs MetaRow for the captured data. Every classId makes the same call.
 */
class VodComponentsLambda3(
    private val data: HeroData,
    private val flags: Int,
    private val classId: Int,
) : Function2<ComposerImpl, Int, Unit> {
    override fun invoke(composer: ComposerImpl, changed: Int) {
        when (classId) {
            0 -> MetaRow(
                data,
                composer,
                AnchoredGroupPath.updateChangedFlags(flags or 1),
            )

            else -> MetaRow(data, composer, AnchoredGroupPath.updateChangedFlags(flags or 1))
        }
    }
}
