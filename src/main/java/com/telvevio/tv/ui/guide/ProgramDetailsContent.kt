/*
 * Composable wrapper that renders ProgramDetails with the captured state, time format and
 * modifier. All three classId branches make the same call, so the id never changes what is drawn.
 */
package com.telvevio.tv.ui.guide

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.telvevio.tv.ui.GuideUiState
import com.telvevio.tv.ui.TimeFormat

class ProgramDetailsContent(
    private val state: GuideUiState,
    private val format: TimeFormat,
    private val modifier: Modifier,
    private val classId: Int,
) {
    @Composable
    operator fun invoke() = when (classId) {
        0 -> {
            ProgramDetails(state, format, modifier)
            Unit
        }
        1 -> {
            ProgramDetails(state, format, modifier)
            Unit
        }
        else -> {
            ProgramDetails(state, format, modifier)
            Unit
        }
    }
}
