package com.telvevio.tv.ui.vod

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.FillWholeMaxSize
import androidx.compose.foundation.layout.padding_3ABfNKs
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import coil3.compose.AsyncImage_10Xjiaw
import coil3.util.TitlePlaceholder
import coil3.util.WatchlistBadge
import com.telvevio.tv.data.VodItem

/**
 * Poster tile content: the placeholder, the poster if one exists and a watchlist badge.
 */
class PosterCardContent(
    private val item: VodItem,
    private val inWatchlist: Boolean,
) : Function4<BoxScope, Boolean, ComposerImpl, Int, Unit> {
    override fun invoke(
        scope: BoxScope,
        focused: Boolean,
        composer: ComposerImpl,
        changed: Int,
    ) {
        // focused is never read here, so only scope's change state decides whether to skip.
        var dirty = changed
        if ((changed and 6) == 0) {
            dirty = dirty or (if (composer.changed(scope)) 4 else 2)
        }
        if ((dirty and 0x83) == 0x82 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        // Drawn beneath the poster. A null posterUrl leaves only the placeholder visible.
        TitlePlaceholder(item.title, composer, 0)
        composer.startReplaceGroup(1358319077)
        if (item.posterUrl != null) {
            AsyncImage_10Xjiaw(item.posterUrl, item.title, FillWholeMaxSize, composer, 1573248)
        }
        composer.end(false)
        composer.startReplaceGroup(1358327904)
        composer.end(false)
        // The badge sits top-end, inset by 6, above the poster.
        if (inWatchlist) {
            WatchlistBadge(
                with(scope) { Modifier.align(Alignment.TopEnd) }.padding_3ABfNKs(6f),
                composer,
                0,
            )
        }
    }
}
