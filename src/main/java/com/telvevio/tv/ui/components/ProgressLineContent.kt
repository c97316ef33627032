package com.telvevio.tv.ui.components

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

internal class ProgressLineContent(
    private val fraction: Float,
    private val modifier: Modifier,
    private val height: Dp,
    private val changed: Int,
    private val defaults: Int
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, force: Int) {
        // Forcing bit 1 of the changed flags makes ProgressLine recompose instead of skipping.
        ProgressLine(fraction, modifier, height, composer, updateChangedFlags(changed or 1), defaults)
    }
}
