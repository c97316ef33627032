/*
 * Rebuilds the focused hero from the details entry for its key; with no hero or no matching entry,
 * nothing changes.
 */
package com.telvevio.tv.ui.vod

import androidx.compose.runtime.MutableState

internal suspend fun heroRefreshEffect(
    focusedHero: MutableState<HeroData?>,
    state: MutableState<VodUiState>
) {
    val k = focusedHero.value?.key ?: return
    state.value.details[k]?.let { focusedHero.value = it.toHero() }
}
