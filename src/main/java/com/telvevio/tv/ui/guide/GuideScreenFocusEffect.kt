/*
 * Suspend effect that moves focus only while the groups panel is closed. Focus goes to the grid
 * when it is shown, otherwise to the empty-state target when the filtered list is empty, otherwise
 * to the filter tabs.
 */
package com.telvevio.tv.ui.guide

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

class GuideScreenFocusEffect(
    private val groupsOpen: MutableState<Boolean>,
    private val showGrid: Boolean,
    private val gridFocus: FocusRequester,
    private val filteredEmpty: Boolean,
    private val emptyFocus: FocusRequester,
    private val tabFocus: FocusRequester,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // runCatching absorbs the exception requestFocus throws when its requester is not yet
        // attached to a focusable node.
        if (!groupsOpen.value) runCatching { if (showGrid) gridFocus.requestFocus() else if (filteredEmpty) emptyFocus.requestFocus() else tabFocus.requestFocus() }
    }
}
