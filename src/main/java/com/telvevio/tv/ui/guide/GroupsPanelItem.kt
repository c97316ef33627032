/*
 * Draws one row of the groups panel for an index: the filter's item with glyph, label, count and
 * selected mark, then dividers and a manage entry depending on the row's position. Only the row
 * whose index equals currentIndex gets the focus requester, so requesting focus on it lands there.
 */
package com.telvevio.tv.ui.guide

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import com.telvevio.tv.ui.ChannelFilter
import com.telvevio.tv.ui.GuideUiState
import com.telvevio.tv.ui.theme.Sable

class GroupsPanelItem(
    private val items: List<ChannelFilter>,
    private val counts: Map<ChannelFilter, Int>,
    private val state: GuideUiState,
    private val onPick: (ChannelFilter) -> Unit,
    private val currentIndex: Int,
    private val currentFocus: FocusRequester,
    private val filters: List<ChannelFilter>,
    private val onManage: () -> Unit,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val f = items[index]
        // Group filters show no glyph; only All and Favorites have one.
        val emoji = when (f) {
            ChannelFilter.All -> "≡"
            ChannelFilter.Favorites -> "★"
            is ChannelFilter.Group -> null
        }
        // A filter missing from counts shows 0, and a row counts as selected when it matches the
        // state's current filter.
        GroupItem(
            glyph = emoji,
            label = f.label,
            count = counts[f] ?: 0,
            selected = f == state.filter,
            onClick = { onPick(f) },
            modifier = if (index == currentIndex) Modifier.focusRequester(currentFocus) else Modifier,
        )
        // Divider and the manage entry after the last filter
        if (index == filters.lastIndex) {
            // Example: with four filters, index 3 draws this divider and the manage entry, which
            // has no count and is never selected; with two filters, index 1 gets the manage entry
            // but no second divider.
            Box(Modifier.fillMaxWidth().padding(12.dp, 8.dp).height(1.dp).background(Sable.Line))
            GroupItem(
                "✎",
                "Manage groups…",
                null,
                false,
                onManage,
            )
        }
        // Divider after the second entry when more entries follow
        if (index == 1 && filters.size > 2) {
            Box(Modifier.fillMaxWidth().padding(12.dp, 8.dp).height(1.dp).background(Sable.Line))
        }
    }
}
