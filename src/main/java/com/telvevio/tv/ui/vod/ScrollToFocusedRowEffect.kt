/*
 * Animates the screen list to the focused row, clamped to the last row, so row 7 with five rows
 * scrolls to index 4; with no rows nothing scrolls.
 */
package com.telvevio.tv.ui.vod

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState

internal suspend fun scrollToFocusedRowEffect(rows: List<HomeRow>, listState: LazyListState, focusedRow: MutableIntState) {
    if (rows.isNotEmpty()) listState.animateScrollToItem(focusedRow.intValue.coerceAtMost(rows.lastIndex))
}
