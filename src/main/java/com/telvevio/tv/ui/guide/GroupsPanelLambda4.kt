package com.telvevio.tv.ui.guide

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier

/**
 * Restart lambda for GroupItem, replaying the captured arguments including the default mask.
 */
class GroupsPanelLambda4(
    private val emoji: String?,
    private val label: String,
    private val count: Int?,
    private val selected: Boolean,
    private val onClick: () -> Unit,
    private val modifier: Modifier,
    private val `$changed`: Int,
    private val `$default`: Int,
) : (Composer?, Int) -> Unit {

    /**
     * The changed flags are marked with bit 1 so the restarted item always recomposes; the default
     * mask passes through unchanged.
     */
    override fun invoke(composer: Composer?, force: Int): Unit = GroupItem(
        emoji,
        label,
        count,
        selected,
        onClick,
        modifier,
        composer,
        updateChangedFlags(`$changed` or 1),
        `$default`
    )
}
