/*
 * Wraps one GroupItem call in an object that holds its six arguments, so invoking the instance
 * from a composable draws the item just as a direct call would.
 */
package com.telvevio.tv.ui.guide

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Restart lambda for GroupItem, replaying the captured arguments.
 */
class GroupItemContent(
    private val emoji: String?,
    private val label: String,
    private val count: Int?,
    private val selected: Boolean,
    private val onClick: () -> Unit,
    private val modifier: Modifier,
) {

    @Composable
    operator fun invoke() = GroupItem(
        emoji,
        label,
        count,
        selected,
        onClick,
        modifier,
    )
}
