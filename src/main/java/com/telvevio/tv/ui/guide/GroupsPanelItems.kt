/*
 * Builds the groups panel's lazy list content, with one keyed item per filter, each drawn by a
 * GroupsPanelItem that shares the panel's state, counts, callbacks and focus target.
 */
package com.telvevio.tv.ui.guide

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.focus.FocusRequester
import com.telvevio.tv.ui.ChannelFilter
import com.telvevio.tv.ui.GuideUiState

class GroupsPanelItems(
    private val items: List<ChannelFilter>,
    private val counts: Map<ChannelFilter, Int>,
    private val state: GuideUiState,
    private val onPick: (ChannelFilter) -> Unit,
    private val currentIndex: Int,
    private val currentFocus: FocusRequester,
    private val onManage: () -> Unit,
) : (LazyListScope) -> Unit {

    override fun invoke(content: LazyListScope) {
        val list = items
        // Keys are each filter's string form, and Compose needs lazy list keys to be unique, so
        // two filters with the same string would clash.
        content.items(
            count = list.size,
            key = { index -> list[index].toString() },
        ) { index ->
            // One row per filter; the same list also decides where dividers go
            GroupsPanelItem(list, counts, state, onPick, currentIndex, currentFocus, list, onManage)(this, index)
        }
    }
}
