/*
 * Fills a lazy row with one PosterCard per VOD item. Each card's favorite state comes from the VOD
 * UI state, and the card can open the item or toggle its favorite, with a toast confirming the
 * change.
 */
package com.telvevio.tv.ui.search

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import com.telvevio.tv.data.VodItem
import com.telvevio.tv.data.short
import com.telvevio.tv.ui.components.ToastState
import com.telvevio.tv.ui.vod.PosterCard
import com.telvevio.tv.ui.vod.VodUiState
import com.telvevio.tv.ui.vod.VodViewModel

class VodResultRow(
    private val items: List<VodItem>,
    private val vod: VodViewModel,
    private val onOpen: (VodItem) -> Unit,
    private val vodState: MutableState<VodUiState>,
    private val toast: ToastState,
) : Function1<LazyListScope, Unit> {
    override fun invoke(scope: LazyListScope) {
        // Items are keyed by item.key, the same value checked against the favorites in vodState.
        scope.items(items, key = { it.key }) { item ->
            PosterCard(
                item,
                {},
                { onOpen(item) },
                null,
                vodState.value.favorites.contains(item.key),
                {
                    // toggleFavorite returns true when the item was added, and that picks the
                    // toast text. An add shows a message naming item.kind.short, while a removal
                    // shows the plain removed message.
                    val added = vod.toggleFavorite(item)
                    toast.show(
                        if (added) "☆ Added ${item.kind.short} to favorites"
                        else "Removed from favorites",
                    )
                },
            )
        }
    }
}
