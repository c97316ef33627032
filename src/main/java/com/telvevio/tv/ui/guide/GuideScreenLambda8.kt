package com.telvevio.tv.ui.guide

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import com.telvevio.tv.ui.GuideUiState
import com.telvevio.tv.ui.TimeFormat

/**
 * Restart lambda that recomposes ProgramDetails; all three classId branches do the same work.
 */
class GuideScreenLambda8(
    private val state: GuideUiState,
    private val format: TimeFormat,
    private val modifier: Modifier,
    private val changed: Int,
    private val classId: Int,
) : (Any?, Any?) -> Any? {
    override fun invoke(composer: Any?, changedFlags: Any?): Any? = when (classId) {
        0 -> {
            val composer = composer as Composer
            changedFlags as Int
            // Bit 1 is forced on so the restarted call always recomposes instead of skipping.
            val changed = changed or 1
            ProgramDetails(state, format, modifier, composer, updateChangedFlags(changed))
            Unit
        }
        1 -> {
            val composer = composer as Composer
            changedFlags as Int
            val changed = changed or 1
            ProgramDetails(state, format, modifier, composer, updateChangedFlags(changed))
            Unit
        }
        else -> {
            val composer = composer as Composer
            changedFlags as Int
            val changed = changed or 1
            ProgramDetails(state, format, modifier, composer, updateChangedFlags(changed))
            Unit
        }
    }
}
