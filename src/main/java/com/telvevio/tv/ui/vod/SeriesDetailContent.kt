package com.telvevio.tv.ui.vod

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxKt
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.OffsetKt
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowKt
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScopeImpl
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyListStateKt
import androidx.compose.material3.TextKt
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Actual_jvmKt
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.`Modifier$_CC`
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.`Density$_CC`
import androidx.compose.ui.unit.DensityKt
import androidx.compose.ui.unit.dp
import coil3.`ComponentRegistry$Builder$$ExternalSyntheticLambda2`
import coil3.util.UtilsKt
import com.telvevio.tv.data.Episode
import com.telvevio.tv.data.ResumeEntry
import com.telvevio.tv.data.Series
import com.telvevio.tv.premium.EpisodeRowItems
import com.telvevio.tv.ui.guide.GuideScreenLambdas
import com.telvevio.tv.ui.theme.Sable
import kotlinx.coroutines.CoroutineScope
import okhttp3.internal.http2.Http2Connection
import java.util.ArrayList
import kotlin.ExceptionsKt
import kotlin.UnsignedKt
import kotlin.math.MathKt

/** Plays [episode] of [series], resuming when [resume] is set. */
internal class SeriesPlayNextUp(
    private val onPlay: (PlayRequest) -> Unit,
    private val vm: VodViewModel,
    private val series: Series,
    private val episode: Episode,
    private val resume: Boolean,
) : () -> Unit {
    override fun invoke() {
        val request = vm.episodeRequest(series, episode, resume)
        onPlay(request)
    }
}

/** Selects season [n]. */
internal class SelectSeason(
    private val n: Int,
    private val seasonState: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        // Writing the state recomposes readers. The season LaunchedEffect also resets the episode
        // scroll.
        seasonState.value = n
    }
}

/** Scrolls the episode row back to its first item. */
internal class ScrollEpisodesToStart(private val epState: LazyListState) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Runs whenever the selected season changes, since it is keyed on the season value.
        epState.scrollToItem(0)
    }
}

/** Plays [ep], resuming when the current UI state holds progress for it. */
internal class PlayEpisode(
    private val onPlay: (PlayRequest) -> Unit,
    private val vm: VodViewModel,
    private val sr: Series,
    private val ep: Episode,
    private val uiState: MutableState<VodUiState>,
) : () -> Unit {
    override fun invoke() {
        // Progress is read at click time, not at composition time, so the resume choice uses the
        // latest state.
        val progress = uiState.value.progress
        val episode = ep
        // Any saved entry for the episode key means resume; no entry means play from the start.
        val z = progress[episode.key] != null
        val request = vm.episodeRequest(sr, episode, z)
        onPlay(request)
    }
}

/** Item content of the season row: one chip per season number in [items]. */
internal class SeasonChipItems(
    private val items: List<*>,
    private val seasonState: MutableState<Int>,
) : Function4<Any?, Any?, Any?, Any?, Any?> {
    override fun invoke(scope: Any?, index: Any?, composer: Any?, changed: Any?): Any? {
        val impl = scope as LazyItemScopeImpl
        val intValue = (index as Number).toInt()
        val impl1 = composer as ComposerImpl
        val intValue1 = (changed as Number).toInt()
        // Bits 1–2 record whether the scope changed and bits 4–5 whether the index changed. They
        // are computed only when the caller left them unknown.
        val i = if ((intValue1 and 6) == 0) {
            (if (impl1.changed(impl)) 4 else 2) or intValue1
        } else {
            intValue1
        }
        val dirty = if ((intValue1 and 0x30) == 0) i or (if (impl1.changed(intValue)) 32 else 16) else i
        // 0x93 masks both parameter bits plus the force bit. 146 means neither changed, so the
        // item may be skipped.
        if ((dirty and 0x93) == 146 && impl1.skipping) {
            impl1.skipToGroupEnd()
        } else {
            // Items are cast to Number. A non-numeric entry throws here.
            val n = (items[intValue] as Number).toInt()
            impl1.startReplaceGroup(1472316301)
            val s = "Season $n"
            val state = seasonState
            // The chip is marked selected only when its number equals the current season.
            val z = n == state.value
            impl1.startReplaceGroup(-91051461)
            val z1 = impl1.changed(state) or impl1.changed(n)
            var selectAction = impl1.rememberedValue()
            if (z1 || selectAction === Composer.Empty) {
                selectAction = SelectSeason(n, state)
                impl1.updateRememberedValue(selectAction)
            }
            val function = selectAction as Function0<*>
            impl1.end(false)
            ExceptionsKt.SeasonChip(s, z, function, impl1, 0)
            impl1.end(false)
        }
        return Unit
    }
}

/** Item content of the episode row: one card per episode in [items]. */
internal class EpisodeCardItems(
    private val items: ArrayList<*>,
    private val sr: Series,
    private val onPlay: (PlayRequest) -> Unit,
    private val vm: VodViewModel,
    private val uiState: MutableState<VodUiState>,
    private val focusedEpisodeState: MutableState<Episode?>,
) : Function4<Any?, Any?, Any?, Any?, Any?> {
    override fun invoke(scope: Any?, index: Any?, composer: Any?, changed: Any?): Any? {
        val impl = scope as LazyItemScopeImpl
        val intValue = (index as Number).toInt()
        val impl1 = composer as ComposerImpl
        val intValue1 = (changed as Number).toInt()
        val i = if ((intValue1 and 6) == 0) {
            (if (impl1.changed(impl)) 4 else 2) or intValue1
        } else {
            intValue1
        }
        val dirty = if ((intValue1 and 0x30) == 0) i or (if (impl1.changed(intValue)) 32 else 16) else i
        if ((dirty and 0x93) == 146 && impl1.skipping) {
            impl1.skipToGroupEnd()
        } else {
            val episode = items[intValue] as Episode
            impl1.startReplaceGroup(1472995046)
            val series = sr
            // Falls back to the poster when the series has no backdrop. Both may be null.
            var backdropUrl = series.backdropUrl
            if (backdropUrl == null) {
                backdropUrl = series.posterUrl
            }
            val state = uiState
            val entry = state.value.progress[episode.key] as ResumeEntry?
            val f: Float? = entry?.progress
            impl1.startReplaceGroup(-91024188)
            val changed1 = impl1.changed(episode)
            var focusAction = impl1.rememberedValue()
            val empty = Composer.Empty
            if (changed1 || focusAction === empty) {
                // Focusing a card records its episode in focusedEpisodeState, which drives the
                // details panel below the row.
                focusAction = Http2Connection.ReaderRunnable(episode, 2, focusedEpisodeState)
                impl1.updateRememberedValue(focusAction)
            }
            val function = focusAction as Function0<*>
            impl1.end(false)
            impl1.startReplaceGroup(-91022121)
            val changed2 = impl1.changed(onPlay)
            val model = vm
            // The play action is rebuilt when the callback, model, series, episode or state holder
            // changes.
            val z = changed2 or impl1.changedInstance(model) or impl1.changedInstance(series) or
                impl1.changed(episode) or impl1.changed(state)
            var playAction = impl1.rememberedValue()
            if (z || playAction === empty) {
                val action = PlayEpisode(onPlay, model, series, episode, state)
                impl1.updateRememberedValue(action)
                playAction = action
            }
            val function1 = playAction as Function0<*>
            impl1.end(false)
            UtilsKt.EpisodeCard(episode, backdropUrl, f, function, function1, null, impl1, 0)
            impl1.end(false)
        }
        return Unit
    }
}

/**
 * Body of the series detail screen: hero text, next-up / watchlist buttons,
 * season chips, the episode row and details of the focused episode.
 */
internal class SeriesDetailContent(
    private val sr: Series,
    private val seasonState: MutableState<Int>,
    private val episodes: ArrayList<*>,
    private val uiState: MutableState<VodUiState>,
    private val onPlay: (PlayRequest) -> Unit,
    private val vm: VodViewModel,
    private val nextUp: Pair<*, *>?,
    private val playFocus: FocusRequester,
    private val inList: Boolean,
    private val focusedEpisodeState: MutableState<Episode?>,
) : Function2<Any?, Any?, Any?> {
    override fun invoke(composer: Any?, changed: Any?): Any? {
        val impl = composer as ComposerImpl
        if (((changed as Number).toInt() and 3) == 2 && impl.skipping) {
            impl.skipToGroupEnd()
        } else {
            val companion = Modifier.Companion
            // Outer column that fills the screen. The inner column holds the hero text and
            // buttons.
            val modifier = Modifier.fillMaxSize().padding(top = 44.dp)
            val top = Arrangement.Top
            val horizontal = Alignment.Start
            val policy = ColumnKt.columnMeasurePolicy(top, horizontal, impl, 0)
            val compoundKeyHash = impl.compoundKeyHash
            val map = impl.currentCompositionLocalScope()
            val modifier1 = Actual_jvmKt.materializeModifier(impl, modifier)
            val constructor = ComposeUiNode.Constructor
            impl.startReusableNode()
            if (impl.inserting) {
                impl.createNode(constructor)
            } else {
                impl.useNode()
            }
            val setMeasurePolicy = ComposeUiNode.SetMeasurePolicy
            AnchoredGroupPath.set_impl(impl, policy, setMeasurePolicy)
            val setLocals = ComposeUiNode.SetResolvedCompositionLocals
            AnchoredGroupPath.set_impl(impl, map, setLocals)
            val setKeyHash = ComposeUiNode.SetCompositeKeyHash
            if (impl.inserting || impl.rememberedValue() != compoundKeyHash) {
                `Modifier$_CC`.m(compoundKeyHash, impl, compoundKeyHash, setKeyHash)
            }
            val setModifier = ComposeUiNode.SetModifier
            AnchoredGroupPath.set_impl(impl, modifier1, setModifier)
            val f = 56.dp
            val modifier2 = companion.padding(start = f).width(560.dp)
            val f1 = 8.dp
            val policy1 = ColumnKt.columnMeasurePolicy(Arrangement.spacedBy(f1), horizontal, impl, 6)
            val compoundKeyHash1 = impl.compoundKeyHash
            val map1 = impl.currentCompositionLocalScope()
            val modifier3 = Actual_jvmKt.materializeModifier(impl, modifier2)
            impl.startReusableNode()
            if (impl.inserting) {
                impl.createNode(constructor)
            } else {
                impl.useNode()
            }
            AnchoredGroupPath.set_impl(impl, policy1, setMeasurePolicy)
            AnchoredGroupPath.set_impl(impl, map1, setLocals)
            if (impl.inserting || impl.rememberedValue() != compoundKeyHash1) {
                `Modifier$_CC`.m(compoundKeyHash1, impl, compoundKeyHash1, setKeyHash)
            }
            AnchoredGroupPath.set_impl(impl, modifier3, setModifier)
            val series = sr
            // Hero text here uses size 36 and 2 lines; the movie screen uses 40 and 5.
            UtilsKt.HeroText(UtilsKt.toHero(series), null, 36, 2, impl, 3456, 2)
            OffsetKt.Spacer(impl, companion.height(4.dp))
            val policy2 = RowKt.rowMeasurePolicy(Arrangement.spacedBy(12.dp), Alignment.Top, impl, 6)
            val compoundKeyHash2 = impl.compoundKeyHash
            val map2 = impl.currentCompositionLocalScope()
            val modifier4 = Actual_jvmKt.materializeModifier(impl, companion)
            impl.startReusableNode()
            if (impl.inserting) {
                impl.createNode(constructor)
            } else {
                impl.useNode()
            }
            AnchoredGroupPath.set_impl(impl, policy2, setMeasurePolicy)
            AnchoredGroupPath.set_impl(impl, map2, setLocals)
            if (impl.inserting || impl.rememberedValue() != compoundKeyHash2) {
                `Modifier$_CC`.m(compoundKeyHash2, impl, compoundKeyHash2, setKeyHash)
            }
            AnchoredGroupPath.set_impl(impl, modifier4, setModifier)
            impl.startReplaceGroup(-1014752671)
            val empty = Composer.Empty
            val model = vm
            val function = onPlay
            val pair = nextUp
            val requester = playFocus
            // nextUp pairs an Episode with a resume flag. The casts throw if the pair holds other
            // types.
            if (pair != null) {
                val first = pair.first as Episode
                val booleanValue = pair.second as Boolean
                // The resume flag picks the label and is passed on to episodeRequest.
                val s = if (booleanValue) {
                    `Density$_CC`.m("\u25b6  Resume ", first.label)
                } else {
                    `Density$_CC`.m("\u25b6  Play ", first.label)
                }
                val modifier5 = companion.focusRequester(requester)
                impl.startReplaceGroup(-1014745306)
                val z = impl.changed(function) or impl.changedInstance(model) or impl.changedInstance(series) or
                    impl.changed(first) or impl.changed(booleanValue)
                var playAction = impl.rememberedValue()
                if (z || playAction === empty) {
                    playAction = SeriesPlayNextUp(function, model, series, first, booleanValue)
                    impl.updateRememberedValue(playAction)
                }
                val function1 = playAction as Function0<*>
                impl.end(false)
                UtilsKt.SableButton(s, function1, modifier5, null, true, impl, 24576, 8)
            }
            // This group is closed whether or not the next-up button was emitted, so the slot
            // table stays balanced.
            impl.end(false)
            val s = if (inList) "\u2713  On Watchlist" else "+  Watchlist"
            impl.startReplaceGroup(-1014733593)
            val z = impl.changedInstance(model) or impl.changedInstance(series)
            var watchlistAction = impl.rememberedValue()
            if (z || watchlistAction === empty) {
                watchlistAction = `ComponentRegistry$Builder$$ExternalSyntheticLambda2`(model, 5, series)
                impl.updateRememberedValue(watchlistAction)
            }
            val function1 = watchlistAction as Function0<*>
            impl.end(false)
            // Without a next-up button the watchlist button takes the initial focus.
            UtilsKt.SableButton(
                s, function1,
                if (pair == null) companion.focusRequester(requester) else companion, null, false, impl,
                0, 24
            )
            impl.end(true)
            impl.end(true)
            OffsetKt.Spacer(impl, companion.height(16.dp))
            // Loading takes precedence. An empty episode list is reported only after details have
            // loaded.
            if (!series.detailsLoaded) {
                impl.startReplaceGroup(880846377)
                val modifier5 = companion.padding(start = f)
                val policy4 = BoxKt.maybeCachedBoxMeasurePolicy(Alignment.TopStart, false)
                val compoundKeyHash3 = impl.compoundKeyHash
                val map3 = impl.currentCompositionLocalScope()
                val modifier6 = Actual_jvmKt.materializeModifier(impl, modifier5)
                impl.startReusableNode()
                if (impl.inserting) {
                    impl.createNode(constructor)
                } else {
                    impl.useNode()
                }
                AnchoredGroupPath.set_impl(impl, policy4, setMeasurePolicy)
                AnchoredGroupPath.set_impl(impl, map3, setLocals)
                if (impl.inserting || impl.rememberedValue() != compoundKeyHash3) {
                    `Modifier$_CC`.m(compoundKeyHash3, impl, compoundKeyHash3, setKeyHash)
                }
                AnchoredGroupPath.set_impl(impl, modifier6, setModifier)
                ExceptionsKt.LoadingLine("Loading episodes\u2026", impl, 6, 0)
                impl.end(true)
                impl.end(false)
            } else if (series.episodes.isEmpty()) {
                impl.startReplaceGroup(880984203)
                val l = Sable.TextSecondary
                TextKt.Text__4IGK_g(
                    "No episodes available.",
                    companion.padding(start = f), l, 0L, null, null, null,
                    0L, null, null, 0L, 0, false, 0, 0, null, null, impl, 438, 0, 131064
                )
                impl.end(false)
            } else {
                impl.startReplaceGroup(881199467)
                impl.startReplaceGroup(1968089196)
                // The number of chips comes from seasons, not from the episodes.
                val size = series.seasons.size
                val state = seasonState
                // The season chips are only shown when there is more than one season.
                if (size > 1) {
                    val f3 = 0.dp
                    val padding = PaddingValues(horizontal = f, vertical = f3)
                    val aligned = Arrangement.spacedBy(f1)
                    val modifier5 = Modifier.focusRestorer()
                    impl.startReplaceGroup(1968098199)
                    val z1 = impl.changedInstance(series) or impl.changed(state)
                    var seasonRow = impl.rememberedValue()
                    if (z1 || seasonRow === empty) {
                        seasonRow = GuideScreenLambdas(series, 3, state)
                        impl.updateRememberedValue(seasonRow)
                    }
                    val function2 = seasonRow as Function1<*, *>
                    impl.end(false)
                    MathKt.LazyRow(modifier5, null, padding, false, aligned, null, null, false, function2, impl, 24960, 234)
                }
                impl.end(false)
                // The list state is remembered once per composition position and outlives season
                // changes. That is why the scroll is reset explicitly.
                val state1 = LazyListStateKt.rememberLazyListState(0, impl, 3)
                val season: Int = state.value
                impl.startReplaceGroup(1968108971)
                val changed1 = impl.changed(state1)
                var scrollEffect = impl.rememberedValue()
                if (changed1 || scrollEffect === empty) {
                    scrollEffect = ScrollEpisodesToStart(state1)
                    impl.updateRememberedValue(scrollEffect)
                }
                val function2 = scrollEffect as Function2<*, *, *>
                impl.end(false)
                // Keyed on the season value: changing the season cancels and relaunches the
                // effect, which scrolls the row to item 0.
                AnchoredGroupPath.LaunchedEffect(impl, season, function2)
                val f3 = 14.dp
                val padding = PaddingValues(horizontal = f, vertical = f3)
                val aligned = Arrangement.spacedBy(f3)
                val modifier5 = Modifier.focusRestorer()
                impl.startReplaceGroup(1968119993)
                // episodes is the list shown in the row; the caller filters it.
                val list = episodes
                val z1 = impl.changedInstance(list) or impl.changedInstance(series)
                val state2 = uiState
                val z2 = z1 or impl.changed(state2) or impl.changed(function) or impl.changedInstance(model)
                var episodeRow = impl.rememberedValue()
                val state3 = focusedEpisodeState
                if (z2 || episodeRow === empty) {
                    episodeRow = EpisodeRowItems(list, series, function, model, state2, state3)
                    impl.updateRememberedValue(episodeRow)
                }
                val function3 = episodeRow as Function1<*, *>
                impl.end(false)
                MathKt.LazyRow(modifier5, state1, padding, false, aligned, null, null, false, function3, impl, 24960, 232)
                // Details are only shown for a focused episode of the selected season.
                var value = state3.value
                if (value != null) {
                    val intValue = state.value
                    // A focused episode from another season is hidden after the season switches.
                    if (value.season != intValue) {
                        value = null
                    }
                } else {
                    value = null
                }
                if (value != null) {
                    val modifier6 = companion.padding(start = f, end = 120.dp)
                    val policy4 = ColumnKt.columnMeasurePolicy(Arrangement.spacedBy(3.dp), horizontal, impl, 6)
                    val compoundKeyHash3 = impl.compoundKeyHash
                    val map3 = impl.currentCompositionLocalScope()
                    val modifier7 = Actual_jvmKt.materializeModifier(impl, modifier6)
                    impl.startReusableNode()
                    if (impl.inserting) {
                        impl.createNode(constructor)
                    } else {
                        impl.useNode()
                    }
                    AnchoredGroupPath.set_impl(impl, policy4, setMeasurePolicy)
                    AnchoredGroupPath.set_impl(impl, map3, setLocals)
                    if (impl.inserting || impl.rememberedValue() != compoundKeyHash3) {
                        `Modifier$_CC`.m(compoundKeyHash3, impl, compoundKeyHash3, setKeyHash)
                    }
                    AnchoredGroupPath.set_impl(impl, modifier7, setModifier)
                    val label = value.label
                    val s1 = UnsignedKt.formatRuntime(value.durationMin)
                    TextKt.Text__4IGK_g(
                        listOfNotNull(label, value.title, s1).joinToString("  \u00b7  "),
                        null, Sable.TextPrimary, DensityKt.getSp(14), null,
                        FontWeight.SemiBold, null, 0L, null, null, 0L, 2, false, 1, 0, null, null, impl, 200064,
                        3120, 120786
                    )
                    impl.startReplaceGroup(1099680722)
                    val plot = value.plot
                    // The plot line is omitted when the episode has no plot, so the column then
                    // holds only the title line.
                    if (plot != null) {
                        TextKt.Text__4IGK_g(
                            plot, null, Sable.TextSecondary, DensityKt.getSp(13), null, null, null, 0L,
                            null, null, 0L, 2, false, 2, 0, null, null, impl, 3456, 3120, 120818
                        )
                    }
                    impl.end(false)
                    impl.end(true)
                }
                impl.end(false)
            }
            // Closes the outer full-size column opened at the start.
            impl.end(true)
        }
        return Unit
    }
}
