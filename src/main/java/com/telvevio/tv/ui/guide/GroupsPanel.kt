/*
 * Draws the guide's filter panel and hands the chosen filter back through callbacks; it keeps no
 * selection of its own. GroupsPanel builds the filter list from state, counts the channels each
 * filter would keep, and draws one GroupItem per filter plus a final "Manage groups" row. The
 * current filter's row carries a focus requester that is asked for focus once on entry, and Back
 * on key-up or the BackHandler calls onClose.
 */
package com.telvevio.tv.ui.guide

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvevio.tv.data.Channel
import com.telvevio.tv.data.categoryName
import com.telvevio.tv.ui.ChannelFilter
import com.telvevio.tv.ui.GuideUiState
import com.telvevio.tv.ui.theme.Sable

/**
 * A filter row in the groups panel. The whole row is the click target.
 */
@Composable
fun GroupItem(
    glyph: String?,
    label: String,
    count: Int?,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Focused row fills with the Sable accent gradient; the selected (unfocused) row gets a
    // SurfaceRaised fill; everything else is plain text.
    val interaction = remember { MutableInteractionSource() }
    // Focus comes from the interaction source given to clickable, so it tracks D-pad focus on this
    // row.
    val focused by interaction.collectIsFocusedAsState()
    // Focus wins over selection, so the current row still turns OnAccent while it is focused.
    val fg = when {
        focused -> Sable.OnAccent
        selected -> Sable.Accent
        else -> Sable.TextPrimary
    }
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(
                when {
                    focused -> Sable.AccentGradient
                    selected -> SolidColor(Sable.SurfaceRaised)
                    else -> SolidColor(Color.Transparent)
                },
            )
            .clickable(interactionSource = interaction, indication = null, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The glyph slot is 16 dp wide even when empty, so labels line up across rows; the star is
        // gold only while its row is unfocused.
        Text(glyph ?: "", color = if (glyph == "★" && !focused) Sable.Gold else fg, fontSize = 14.sp, modifier = Modifier.width(16.dp))
        // Weight 1f lets the label take the free width and ellipsize, which pushes the count to
        // the right edge.
        Text(label, color = fg, fontSize = 14.sp, fontWeight = if (selected || focused) FontWeight.SemiBold else FontWeight.Normal, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
        if (count != null) {
            // Rows passing null, such as "Manage groups", show no count.
            Text(count.toString(), color = if (focused) Sable.OnAccent.copy(alpha = 0.7f) else Sable.TextMuted, fontSize = 12.sp)
        }
    }
}

/**
 * Channel-group panel on a solid, elevated Sable surface: All / Favorites / per-group pickers with
 * counts, applied to the channel list beside it. The current row is focused on entry.
 */
@Composable
fun GroupsPanel(
    state: GuideUiState,
    onPick: (ChannelFilter) -> Unit,
    onClose: () -> Unit,
    onManage: () -> Unit,
    modifier: Modifier,
) {
    val allRows = state.allRows
    // Order is All, Favorites, then each group in state order; indexOf on this list gives the
    // current row.
    val items = remember(allRows) {
        buildList {
            add(ChannelFilter.All)
            add(ChannelFilter.Favorites)
            state.groups.forEach { add(ChannelFilter.Group(it)) }
        }
    }
    // Also keyed on state.favorites, so the counts are recomputed when a channel is starred even
    // though the row list is unchanged.
    val counts = remember(allRows, state.favorites) {
        items.associateWith { f ->
            when (f) {
                ChannelFilter.All -> allRows.size
                ChannelFilter.Favorites -> allRows.count { state.isFavorite(it) }
                is ChannelFilter.Group -> allRows.count { it.channel.categoryName == f.name }
            }
        }
    }
    // A filter missing from the list gives -1, which falls back to row 0, All.
    val current = items.indexOf(state.filter).coerceAtLeast(0)
    // Starts the scroll two rows above the current one so it is not pinned to the top: current 5
    // gives first visible 3, current 1 gives 0.
    val groupsState = rememberLazyListState(initialFirstVisibleItemIndex = (current - 2).coerceAtLeast(0))

    // Carried by the current row so focus lands there when the panel opens.
    val groupFocus = remember { FocusRequester() }

    // Handles the system back press; the key handler below handles the Back key-up.
    BackHandler(onBack = onClose)
    // requestFocus throws when no node carries the requester yet; runCatching swallows that and
    // leaves focus where it was.
    LaunchedEffect(Unit) { runCatching { groupFocus.requestFocus() } }

    Column(
        modifier = modifier
            .width(320.dp)
            .fillMaxHeight()
            .shadow(24.dp)
            .background(Sable.Surface)
            // Back closes the panel.
            .onPreviewKeyEvent { ev ->
                if (ev.key == Key.Back && ev.type == KeyEventType.KeyUp) {
                    onClose()
                    true
                } else {
                    false
                }
            }
            .padding(top = 36.dp),
    ) {
        Text(
            "CHANNEL GROUPS",
            color = Sable.Accent,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 2.sp,
            modifier = Modifier.padding(start = 28.dp, bottom = 12.dp),
        )

        LazyColumn(
            state = groupsState,
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 40.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Groups are keyed with a g: prefix, so a group named All gets the key g:All and
            // cannot clash with the All filter's class-name key.
            itemsIndexed(items, key = { _, f -> if (f is ChannelFilter.Group) "g:${f.name}" else f::class.simpleName.orEmpty() }) { idx, f ->
                val isCurrent = idx == current
                GroupItem(
                    glyph = if (f == ChannelFilter.Favorites) "★" else null,
                    label = when (f) {
                        ChannelFilter.All -> "All Channels"
                        ChannelFilter.Favorites -> "Favorites"
                        is ChannelFilter.Group -> f.name
                    },
                    count = counts[f],
                    selected = isCurrent,
                    onClick = { onPick(f) },
                    modifier = if (isCurrent) Modifier.focusRequester(groupFocus) else Modifier,
                )
            }
            // Never selected and never given the requester, so focus never starts here; clicking
            // it only calls onManage.
            item(key = "manage") {
                GroupItem(glyph = null, label = "Manage groups", count = null, selected = false, onClick = onManage)
            }
        }
    }
}
