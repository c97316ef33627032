/*
 * Holds the guide state, the panel's pick, close and manage callbacks and a modifier, and renders
 * GroupsPanel with them when invoked inside a composable.
 */
package com.telvevio.tv.ui.guide

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.telvevio.tv.ui.ChannelFilter
import com.telvevio.tv.ui.GuideUiState

class GroupsPanelContent(
    private val state: GuideUiState,
    private val onPick: (ChannelFilter) -> Unit,
    private val onClose: () -> Unit,
    private val onManage: () -> Unit,
    private val modifier: Modifier,
) {

    @Composable
    operator fun invoke() = GroupsPanel(state, onPick, onClose, onManage, modifier)
}
