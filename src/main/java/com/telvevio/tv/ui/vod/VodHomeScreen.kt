/*
 * Drives the movies or series home page from VodViewModel state. The state is copied into a
 * remembered holder, turned into rows by homeRows, and drawn as a tab bar, a hero text block and a
 * LazyColumn filled by VodRowsContent. Moving focus between tiles sets focusedHero.
 * heroDelayEffect turns that into the drawn hero, and heroRefreshEffect runs again as details
 * load. The starting row and item come from vod.focusMemory.
 */
package com.telvevio.tv.ui.vod

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvevio.tv.ui.components.SableButton
import com.telvevio.tv.data.CategoryKind
import com.telvevio.tv.data.ResumeEntry
import com.telvevio.tv.data.VodItem
import com.telvevio.tv.data.VodKind
import com.telvevio.tv.ui.TimeFormat
import com.telvevio.tv.ui.guide.ClockBlock
import com.telvevio.tv.ui.nav.Section
import com.telvevio.tv.ui.theme.Sable
import java.time.Instant
import com.telvevio.tv.ui.components.Message
import com.telvevio.tv.ui.components.ToastHost
import com.telvevio.tv.ui.components.rememberToast

/**
 * Movies or series home: section tabs, the hero over the backdrop of the focused tile, then continue
 * watching, the watchlist and one row per category. The focused tile comes back when the screen does.
 */
@Composable
internal fun VodHomeScreen(
    kind: VodKind,
    vod: VodViewModel,
    now: Instant,
    fmt: TimeFormat,
    onSwitch: (Section) -> Unit,
    onSettings: () -> Unit,
    onOpen: (VodItem) -> Unit,
    onOpenCategories: (CategoryKind) -> Unit,
    onResume: (ResumeEntry) -> Unit,
) {
    // Seeded from the current value so the first frame has data. A different vod resets it.
    val state = remember(vod) { mutableStateOf(vod.state.value) }
    LaunchedEffect(vod) { vod.state.collect { state.value = it } }
    val section = state.value.section(kind)
    val rows = homeRows(kind, state.value)
    val toast = rememberToast()
    val current = if (kind == VodKind.MOVIE) Section.Movies else Section.Series
    // focusedHero follows focus at once. hero is what is drawn, and it changes only through
    // heroDelayEffect. Both reset when kind changes.
    val focusedHero = remember(kind) { mutableStateOf<HeroData?>(null) }
    val hero = remember(kind) { mutableStateOf<HeroData?>(null) }
    // Read once per kind. With no saved entry, focus starts at row 0, item 0.
    val (startRow, startItem) = remember(kind) { vod.focusMemory[kind] ?: (0 to 0) }
    val focusedRow = remember(kind) { mutableIntStateOf(startRow) }
    val restoreFocus = remember { FocusRequester() }
    val tabFocus = remember { FocusRequester() }
    // Starts scrolled to the remembered row, so that row is laid out on the first frame.
    val listState = rememberLazyListState(startRow)
    LaunchedEffect(kind) { ensureLoadedEffect(vod, kind) }
    // Restarts on every change of focusedHero, which cancels the previous run.
    LaunchedEffect(focusedHero.value) { heroDelayEffect(focusedHero.value, hero) }
    // Runs again whenever the loaded details map changes, with both holders passed in.
    LaunchedEffect(state.value.details) { heroRefreshEffect(focusedHero, state) }
    // Focus is restored only once the section has loaded. It runs again if loaded flips or kind
    // changes, using the rows of that moment.
    LaunchedEffect(kind, section.loaded) { if (section.loaded) restoreFocusEffect(rows, restoreFocus, tabFocus) }
    // Restarts each time the focused row index changes.
    LaunchedEffect(focusedRow.intValue) { scrollToFocusedRowEffect(rows, listState, focusedRow) }

    Box(Modifier.fillMaxSize().background(Sable.Bg)) {
        val h = hero.value
        Backdrop(h?.backdropUrl, h?.posterUrl, Modifier.fillMaxSize())
        Column(Modifier.fillMaxSize()) {
            Row(
                Modifier.fillMaxWidth().padding(start = 56.dp, end = 56.dp, top = 24.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Section.entries.forEach { s ->
                    SableButton(s.name, { onSwitch(s) }, if (s == current) Modifier.focusRequester(tabFocus) else Modifier, primary = s == current)
                }
                SableButton("Settings", onSettings)
                SableButton("Categories", { onOpenCategories(if (kind == VodKind.MOVIE) CategoryKind.MOVIES else CategoryKind.SERIES) })
                // The weighted spacer pushes the clock to the end of the bar.
                Spacer(Modifier.weight(1f))
                ClockBlock(now, fmt, Modifier)
            }
            // The fixed 620 by 220 dp box keeps the rows below in place while the hero is null or
            // its text changes length.
            Box(Modifier.padding(start = 56.dp, top = 20.dp).width(620.dp).height(220.dp)) {
                if (h != null) HeroText(h, Modifier, 32, 3)
            }
            val error = section.error
            // Precedence matters: an error wins even over a loaded section, then loading, then no
            // rows.
            when {
                // Retrying goes through vod.retry for this kind only.
                error != null -> Message("Couldn't load ${current.name.lowercase()}", error) { vod.retry(kind) }
                !section.loaded -> Text("Loading ${current.name.lowercase()}…", Modifier.padding(start = 56.dp, top = 24.dp), Sable.TextSecondary, 15.sp)
                // Section.entries - current keeps the other sections in declaration order.
                rows.isEmpty() -> EmptyState(Section.entries - current, onSwitch, onSettings)
                else -> LazyColumn(Modifier.fillMaxSize(), listState) {
                    // VodRowsContent returns a builder that is applied here to the LazyListScope.
                    VodRowsContent(
                        rows, startRow, startItem, vod, kind, onResume, state, onOpen, toast, focusedRow,
                        restoreFocus, focusedHero,
                    )(this)
                }
            }
        }
        // Drawn last in the Box, so toasts appear above the backdrop and the rows.
        ToastHost(toast, Modifier.align(Alignment.BottomCenter).padding(bottom = 32.dp))
    }
}
