package com.telvevio.tv.ui.components

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

internal class CatchupIconContent(
    private val modifier: Modifier,
    private val size: Dp,
    private val color: Color,
    private val changed: Int,
    private val defaults: Int
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, force: Int) {
        // Bit 1 is set on the changed flags so CatchupIcon always recomposes.
        CatchupIcon(modifier, size, color, composer, updateChangedFlags(changed or 1), defaults)
    }
}
