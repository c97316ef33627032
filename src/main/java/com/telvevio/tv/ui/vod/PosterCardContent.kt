/*
 * PosterCard wraps a watchlist-aware poster tile in a 130×195 FocusFrame. Its content first draws
 * a title placeholder, then the poster when a URL exists, then a top-end watchlist badge when the
 * item is flagged.
 */
package com.telvevio.tv.ui.vod

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.telvevio.tv.data.VodItem

/** A 2:3 poster tile; a long press toggles the watchlist. */
@Composable
internal fun PosterCard(
    item: VodItem,
    onFocus: () -> Unit,
    onClick: () -> Unit,
    modifier: Modifier?,
    inFavorites: Boolean,
    onToggleFavorite: () -> Unit,
) {
    // Keyed on both item and inFavorites, so toggling the watchlist rebuilds the content and the
    // badge appears or disappears.
    val content = remember(item, inFavorites) { PosterCardContent(item, inFavorites) }
    // A null modifier falls back to the empty Modifier. The trailing () runs the frame right away
    // in this composition.
    FocusFrameContent(130f, 195f, onFocus, onClick, modifier ?: Modifier, onToggleFavorite) { content(this, it) }()
}

class PosterCardContent(
    private val item: VodItem,
    private val inWatchlist: Boolean,
) {
    @Composable
    operator fun invoke(
        scope: BoxScope,
        focused: Boolean,
    ) {
        // Drawn first so the title shows through whenever posterUrl is null.
        TitlePlaceholder(item.title)
        if (item.posterUrl != null) {
            AsyncImage(item.posterUrl, item.title, Modifier.fillMaxSize())
        }
        if (inWatchlist) {
            WatchlistBadge(
                with(scope) { Modifier.align(Alignment.TopEnd) }.padding(6.dp),
            )
        }
    }
}
