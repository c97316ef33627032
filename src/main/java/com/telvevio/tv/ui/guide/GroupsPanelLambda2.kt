package com.telvevio.tv.ui.guide

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import com.telvevio.tv.ui.ChannelFilter
import com.telvevio.tv.ui.GuideUiState

/**
 * Re-invokes GroupsPanel when its scope restarts, passing the same arguments it was first called
 * with.
 */
class GroupsPanelLambda2(
    private val state: GuideUiState,
    private val onPick: (ChannelFilter) -> Unit,
    private val onClose: () -> Unit,
    private val onManage: () -> Unit,
    private val modifier: Modifier,
    private val `$changed`: Int,
) : (Composer?, Int) -> Unit {

    /**
     * Setting bit 1 forces recomposition of the restarted call instead of letting it skip.
     */
    override fun invoke(composer: Composer?, force: Int): Unit =
        GroupsPanel(state, onPick, onClose, onManage, modifier, composer, updateChangedFlags(`$changed` or 1))
}
