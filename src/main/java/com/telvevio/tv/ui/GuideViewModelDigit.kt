package com.telvevio.tv.ui

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

/**
 * Commit a numeric channel entry after the brief idle timeout: jump the grid to
 * the exact channel number (or the next one up if it doesn't exist, else the last row).
 */
internal suspend fun GuideViewModel.digitTune(fullscreen: Boolean) {
    delay(1400L)
    // Snapshot taken before the buffer is cleared, so the typed digits survive the reset below.
    val current = _state.value
    val typed = current.digitBuffer.toIntOrNull()
    // Cleared even when the digits don't parse, so a bad entry never lingers into the next one.
    _state.update { it.copy(digitBuffer = "") }
    if (typed == null) return
    val rows = current.rows
    if (rows.isEmpty()) return
    val exact = rows.indexOfFirst { it.channel.number == typed }
    // Example: rows numbered 5, 9, 12 and typed 10 selects 12; typed 20 falls back to the last
    // row.
    val target = if (exact >= 0) exact
    else rows.indexOfFirst { it.channel.number > typed }.takeIf { it >= 0 } ?: rows.lastIndex
    _state.update { s ->
        s.copy(
            selectedRow = target,
            selectedProgram = s.rows[target].indexAt(maxOf(s.now, s.windowStart)),
        )
    }
    if (fullscreen) playRow(target, false) else schedulePreview(immediate = true)
}
