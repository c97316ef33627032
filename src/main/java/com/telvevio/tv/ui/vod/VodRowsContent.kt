/*
 * Fills the caller's LazyListScope with one titled, horizontally scrolling row per HomeRow,
 * drawing resume rows as ResumeCards and poster rows as PosterCards. Focusing a card writes three
 * pieces of shared state: focusedHero, the focusedRow index that colours the titles, and the (row,
 * item) pair in vm.focusMemory for this kind. The startRow and startItem pair pre-scrolls the
 * matching row and attaches restoreFocus to the matching card, leaving the actual focus request to
 * the caller. Clicks go to the onResume and onOpen callbacks, and poster favourites toggle through
 * vm.store and announce the result with a toast.
 */
package com.telvevio.tv.ui.vod

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvevio.tv.data.ResumeEntry
import com.telvevio.tv.data.VodItem
import com.telvevio.tv.data.VodKind
import com.telvevio.tv.ui.components.ToastState
import com.telvevio.tv.ui.theme.Sable

/** Emits one titled LazyRow per home row into the screen's LazyColumn. */
@OptIn(ExperimentalComposeUiApi::class)
internal class VodRowsContent(
    private val rows: List<HomeRow>,
    private val startRow: Int,
    private val startItem: Int,
    private val vm: VodViewModel,
    private val kind: VodKind,
    private val onResume: (ResumeEntry) -> Unit,
    private val state: MutableState<VodUiState>,
    private val onOpen: (VodItem) -> Unit,
    private val toast: ToastState,
    private val focusedRow: MutableIntState,
    private val restoreFocus: FocusRequester,
    private val focusedHero: MutableState<HeroData?>
) {
    /**
     * Runs inside the caller's LazyListScope builder and emits one item per entry in rows.
     */
    operator fun invoke(content: LazyListScope) {
        // Rows are keyed by title, so each row's remembered scroll state stays with that title
        // when rows change position.
        content.items(rows.size, key = { idx -> rows[idx].title }) { rowIndex ->
            val row = rows[rowIndex]
            Column {
                // The title of the row that last took card focus is drawn in the primary colour,
                // and every other title in the secondary one.
                Text(
                    row.title,
                    modifier = Modifier.padding(start = 56.dp, top = 6.dp),
                    color = if (rowIndex == focusedRow.intValue) Sable.TextPrimary else Sable.TextSecondary,
                    fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                // Only the start row is pre-scrolled, to two items before startItem, so startItem
                // 5 opens at item 3 and startItem 1 opens at item 0.
                val itemsListState = rememberLazyListState(
                    initialFirstVisibleItemIndex = if (rowIndex == startRow) (startItem - 2).coerceAtLeast(0) else 0
                )
                // Each HomeRow kind renders its own LazyRow, sharing this row's itemsListState.
                when (row) {
                    is HomeRow.Resume -> {
                        // focusRestorer returns focus to the card that was last focused in this
                        // row when focus re-enters it.
                        LazyRow(
                            modifier = Modifier.focusRestorer(),
                            state = itemsListState,
                            contentPadding = PaddingValues(
                                start = 56.dp,
                                top = 14.dp,
                                end = 56.dp,
                                bottom = 14.dp
                            ),
                            horizontalArrangement = Arrangement.spacedBy(14.dp)
                        ) {
                            items(row.entries.size, key = { idx -> VodItemKeys.resume(row.entries[idx]) }) { idx ->
                                val entry = row.entries[idx]
                                // The hero is built straight from the entry. Minutes left use
                                // integer division with a floor of one, so a duration of 3,000,000
                                // ms at position 2,970,000 ms gives 0 and is shown as 1m left.
                                // restoreFocus goes to startItem clamped to the last entry, so
                                // startItem 9 with four entries targets index 3.
                                ResumeCard(
                                    entry,
                                    onFocus = {
                                        focusedHero.value = HeroData(
                                            key = entry.key, eyebrow = "CONTINUE WATCHING",
                                            title = entry.title, backdropUrl = entry.backdropUrl,
                                            posterUrl = entry.posterUrl,
                                            plot = entry.subtitle, progress = entry.progress,
                                            progressLabel = "${((entry.durationMs - entry.positionMs) / 60_000).coerceAtLeast(1)}m left"
                                        )
                                        focusedRow.intValue = rowIndex
                                        vm.focusMemory[kind] = rowIndex to idx
                                    },
                                    onClick = { onResume(entry) },
                                    modifier = if (rowIndex == startRow && idx == startItem.coerceAtMost(row.entries.lastIndex))
                                        Modifier.focusRequester(restoreFocus) else Modifier
                                )
                            }
                        }
                    }
                    is HomeRow.Posters -> {
                        // Uses the same padding, spacing and focus restoration as the resume row.
                        LazyRow(
                            modifier = Modifier.focusRestorer(),
                            state = itemsListState,
                            contentPadding = PaddingValues(start = 56.dp, top = 14.dp, end = 56.dp, bottom = 14.dp),
                            horizontalArrangement = Arrangement.spacedBy(14.dp)
                        ) {
                            // Poster keys include the index, so a duplicated item within one row
                            // keeps a distinct key.
                            items(row.items.size, key = { idx -> VodItemKeys.poster(idx, row.items[idx]) }) { idx ->
                                val item = row.items[idx]
                                // Focus previews the item in the hero; selecting opens it.
                                val inFav = item.key in state.value.favorites
                                // Unlike a resume card, the hero comes from
                                // state.value.resolve(item), and a click opens the resolved item
                                // rather than the raw one. The favourite toggle reads favorites
                                // again at click time, before toggling, so the toast reports the
                                // change just made and not the composed inFav.
                                PosterCard(
                                    item,
                                    onFocus = {
                                        // Focus -> immediate hero + remember position, and warm
                                        // up the detail data for this tile in the background.
                                        focusedHero.value = state.value.resolve(item).toHero()
                                        focusedRow.intValue = rowIndex
                                        vm.focusMemory[kind] = rowIndex to idx
                                        vm.ensureDetails(item)
                                    },
                                    onClick = { onOpen(state.value.resolve(item)) },
                                    modifier = if (rowIndex == startRow && idx == startItem.coerceAtMost(row.items.lastIndex))
                                        Modifier.focusRequester(restoreFocus) else Modifier,

                                    inFavorites = inFav,
                                    onToggleFavorite = {
                                        val wasInFav = item.key in state.value.favorites
                                        vm.store.toggleFavorite(item.key)
                                        toast.show(if (!wasInFav) "✓  ${item.title} added to Watchlist" else "${item.title} removed from Watchlist")
                                    }
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
