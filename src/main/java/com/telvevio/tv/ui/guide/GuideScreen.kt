/*
 * Lays out the live guide as a top bar of section tabs, a filter button and the clock; a
 * details-and-preview strip; and a lower area. That area shows the EPG grid, an error, an
 * empty-filter message or the loading content, in that order of precedence. GuideScreen owns the
 * screen's local UI state: the groups-panel flag, the hold-OK flag, three focus requesters and
 * whether the grid has focus; the rest comes from GuideUiState and GuideViewModel. Key handling
 * for the grid, the top bar and the panel is passed to handler objects built on each composition,
 * and toggleFavorite reports its result as a toast.
 */
package com.telvevio.tv.ui.guide

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.telvevio.tv.ui.components.SableButton
import com.telvevio.tv.playback.PlaybackState
import com.telvevio.tv.ui.GuideUiState
import com.telvevio.tv.ui.GuideViewModel
import com.telvevio.tv.ui.TimeFormat
import com.telvevio.tv.ui.rememberTimeFormat
import com.telvevio.tv.ui.components.ProgressLine
import com.telvevio.tv.ui.components.ToastState
import com.telvevio.tv.ui.nav.Section
import com.telvevio.tv.ui.theme.Sable
import java.time.Instant
import com.telvevio.tv.ui.components.ToastHost
import com.telvevio.tv.ui.components.rememberToast

/**
 * The live guide: section tabs, the selected programme and the preview over the EPG grid. OK
 * opens the full-screen player through [onWatch]; the groups panel opens from the left edge.
 */
@Suppress("UNCHECKED_CAST")
@Composable
fun GuideScreen(
    vm: GuideViewModel,
    state: GuideUiState,
    playback: PlaybackState,
    onSwitch: (Section) -> Unit,
    onSettings: () -> Unit,
    onOpenCategories: () -> Unit,
    onWatch: () -> Unit,
) {
    val fmt = rememberTimeFormat()
    val toast = rememberToast()
    // Shared with the grid key handler and the panel's callbacks; while true the GroupsPanel is
    // drawn over the guide.
    val groupsOpen = remember { mutableStateOf(false) }
    val okHeld = remember { mutableStateOf<Any?>(false) }
    // Three focus targets: the grid, the Show-all button on the empty-filter screen, and the Live
    // tab; the focus effect below chooses among them.
    val gridFocus = remember { FocusRequester() }
    val emptyFocus = remember { FocusRequester() }
    val tabFocus = remember { FocusRequester() }
    var gridFocused by remember { mutableStateOf(false) }
    // filteredEmpty means channels exist but the current filter keeps none, e.g. Favorites with
    // nothing starred; with no channels at all both flags are false and the loading content shows
    // unless there is an error.
    val showGrid = state.rows.isNotEmpty()
    val filteredEmpty = !showGrid && state.allRows.isNotEmpty()
    // Keyed on Unit, so the preview effect starts once and runs in this effect's coroutine scope
    // until the screen leaves composition.
    LaunchedEffect(Unit) { GuideScreenPreviewEffect(vm)(this) }
    // Re-runs whenever the grid appears or goes, the filter empties the list, or the panel opens
    // or closes, so focus moves to whatever is now on screen.
    LaunchedEffect(showGrid, filteredEmpty, groupsOpen.value) {
        GuideScreenFocusEffect(groupsOpen, showGrid, gridFocus, filteredEmpty, emptyFocus, tabFocus)(this)
    }

    Box(Modifier.fillMaxSize().background(Sable.BackgroundGradient)) {
        Column(Modifier.fillMaxSize()) {
            // The preview handler sees each key before the tab buttons do, given whether the grid
            // is shown and its requester; returning true consumes the key.
            Row(
                Modifier.fillMaxWidth().padding(start = 40.dp, end = 40.dp, top = 24.dp)
                    .onPreviewKeyEvent { GuideScreenGridKeyHandler(showGrid, gridFocus)(it) as Boolean },
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Only the Live tab carries tabFocus and the primary outline.
                Section.entries.forEach { section ->
                    SableButton(section.name, { onSwitch(section) },
                        if (section == Section.Live) Modifier.focusRequester(tabFocus) else Modifier,
                        primary = section == Section.Live)
                }
                SableButton("Settings", onSettings)
                SableButton("\u2261  ${state.filter.label}", { groupsOpen.value = true })
                Spacer(Modifier.weight(1f))
                ClockBlock(state.now, fmt, Modifier)
            }
            // A fixed 232 dp strip: the details take the spare width and the preview sits at the
            // end.
            Row(Modifier.fillMaxWidth().height(232.dp).padding(top = 16.dp, end = 40.dp, bottom = 8.dp)) {
                ProgramDetailsContent(state, fmt, Modifier.weight(1f), 0)()
                PreviewWindow(vm, state, playback)
            }
            when {
                // focusRequester comes before focusable so the requester targets this node, and
                // onKeyEvent sees keys only while the grid holds focus; onFocusChanged feeds
                // gridFocused back into EpgGrid.
                showGrid -> EpgGrid(
                    state, fmt, gridFocused,
                    Modifier.weight(1f).focusRequester(gridFocus).onFocusChanged { gridFocused = it.isFocused }
                        .onKeyEvent(GuideScreenKeyHandler(state, vm, onWatch, toast, tabFocus, okHeld, groupsOpen as MutableState<Any?>))
                        .focusable(),
                )
                // An error shows only when there are no rows to draw, and it outranks the
                // empty-filter message.
                state.error != null -> Column(Modifier.padding(start = 40.dp, top = 24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    GuideScreenErrorContent(state, vm, onSettings)()
                }
                filteredEmpty -> Column(Modifier.padding(start = 40.dp, top = 24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    Text("No channels in ${state.filter.label}", color = Sable.TextPrimary, fontSize = 18.sp)
                    // Carries emptyFocus so the focus effect can land on the only action here.
                    SableButton("Show all channels", vm::showAllChannels, Modifier.focusRequester(emptyFocus), primary = true)
                }
                else -> Column(Modifier.padding(start = 40.dp, top = 24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    GuideComposables.loadingContent()
                }
            }
        }
        if (state.digitBuffer.isNotEmpty()) DigitOverlay(state.digitBuffer, Modifier.align(Alignment.Center))
        // Drawn after the guide but before the toast, so it covers the guide but not the toast;
        // every exit path here sets groupsOpen back to false.
        if (groupsOpen.value) {
            GroupsPanel(
                state,
                onPick = { vm.setFilter(it); groupsOpen.value = false },
                onClose = { groupsOpen.value = false },
                onManage = { groupsOpen.value = false; onOpenCategories() },
                Modifier.onKeyEvent(GroupsPanelKeyHandler { groupsOpen.value = false }),
            )
        }
        ToastHost(toast, Modifier.align(Alignment.BottomCenter).padding(bottom = 32.dp))
    }
}

/** Title, time and description of the programme under the cursor, with its channel above. */
@Composable
fun ProgramDetails(state: GuideUiState, format: TimeFormat, modifier: Modifier) {
    // getOrNull gives null when selectedRow is out of range, and the channel line is then skipped.
    val row = state.rows.getOrNull(state.selectedRow)
    val program = state.selected
    Column(modifier.padding(start = 40.dp, end = 24.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        if (row != null) Text("${row.channel.number}  ${row.channel.name}", color = Sable.Accent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        if (program != null) {
            Text(program.title, color = Sable.TextPrimary, fontSize = 26.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Placeholder programmes get no day or time line.
            if (!program.isPlaceholder) {
                Text("${format.dayLabel(program.start, state.now)} · ${format.range(program.start, program.end)}", color = Sable.TextSecondary, fontSize = 14.sp)
            }
            // The bar appears only while the programme is airing at state.now.
            if (program.isAiring(state.now)) ProgressLine(program.progress(state.now), Modifier.width(240.dp))
            program.description?.let { Text(it, color = Sable.TextSecondary, fontSize = 14.sp, maxLines = 3, overflow = TextOverflow.Ellipsis) }
        }
    }
}

/** The time and day in the guide's corner. */
@Composable
fun ClockBlock(now: Instant, fmt: TimeFormat, modifier: Modifier) {
    Column(modifier, horizontalAlignment = Alignment.End) {
        Text(fmt.time(now), color = Sable.TextPrimary, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
        Text(fmt.dayLabel(now, now), color = Sable.TextMuted, fontSize = 12.sp)
    }
}

/** The channel number being typed. */
@Composable
fun DigitOverlay(text: String, modifier: Modifier) {
    Text(
        text, color = Sable.Accent, fontSize = 44.sp, fontWeight = FontWeight.Bold,
        modifier = modifier.clip(RoundedCornerShape(16.dp)).background(Sable.SurfaceRaised).padding(horizontal = 28.dp, vertical = 12.dp),
    )
}

/** The channel's logo over a plain tile holding its initial until the image loads. */
@Composable
fun ChannelLogo(name: String, logoUrl: String?, size: Dp) {
    // Keyed on logoUrl, so a new URL resets the flag and the initial shows again until that image
    // loads.
    val loaded = remember(logoUrl) { mutableStateOf<Any?>(false) }
    Box(Modifier.size(size).clip(RoundedCornerShape(6.dp)).background(Sable.SurfaceRaised), contentAlignment = Alignment.Center) {
        // A null URL requests no image, so the initial stays.
        if (loaded.value != true) Text(name.take(1).uppercase(), color = Sable.TextMuted, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        if (logoUrl != null) {
            // onSuccess runs only when the image loads, so only then is loaded updated.
            AsyncImage(logoUrl, contentDescription = name, modifier = Modifier.fillMaxSize(), onSuccess = { SetStateAction(1, loaded)(it) })
        }
    }
}

/** Small pause marker over the preview. */
@Composable
fun PausedBadge(modifier: Modifier) {
    Text(
        "❚❚  PAUSED", color = Sable.TextPrimary, fontSize = 12.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp,
        modifier = modifier.clip(RoundedCornerShape(6.dp)).background(Color.Black.copy(alpha = 0.6f)).padding(horizontal = 10.dp, vertical = 4.dp),
    )
}

/** Hold-OK and Menu: favourite or unfavourite the selected channel and say which. */
fun toggleFavorite(state: GuideUiState, vm: GuideViewModel, toast: ToastState) {
    // A null result means nothing was toggled, and no toast is shown.
    val added = vm.toggleFavorite(false) ?: return
    // A missing row gives an empty name in the message.
    val name = state.rows.getOrNull(state.selectedRow)?.channel?.name.orEmpty()
    toast.show(if (added) "★ $name added to favorites" else "$name removed from favorites")
}
