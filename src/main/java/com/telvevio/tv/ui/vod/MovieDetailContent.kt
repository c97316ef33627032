package com.telvevio.tv.ui.vod

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.OffsetKt
import androidx.compose.foundation.layout.RowKt
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.Actual_jvmKt
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.`Modifier$_CC`
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.unit.dp
import coil3.`ComponentRegistry$Builder$$ExternalSyntheticLambda2`
import coil3.util.UtilsKt
import com.telvevio.tv.data.Movie
import com.telvevio.tv.data.ResumeEntry
import kotlin.ExceptionsKt

/** Starts [movie]; [classId] 0 resumes from the saved position, any other value plays from the start. */
internal class MoviePlayAction(
    private val onPlay: (PlayRequest) -> Unit,
    private val vm: VodViewModel,
    private val movie: Movie,
    private val classId: Int,
) : () -> Unit {
    override fun invoke() {
        when (classId) {
            0 -> {
                // true asks for a request that resumes at the saved position.
                val request = vm.movieRequest(movie, true)
                onPlay(request)
            }
            1 -> {
                // Both 1 ("Start over") and 2 (plain play) build a request from the start.
                val request = vm.movieRequest(movie, false)
                onPlay(request)
            }
            else -> {
                val request = vm.movieRequest(movie, false)
                onPlay(request)
            }
        }
    }
}

/** Body of the movie detail screen: hero text, credits and the play / watchlist buttons. */
internal class MovieDetailContent(
    private val m: Movie,
    private val resume: ResumeEntry?,
    private val playFocus: FocusRequester,
    private val onPlay: (PlayRequest) -> Unit,
    private val vm: VodViewModel,
    private val inList: Boolean,
) : Function2<Any?, Any?, Any?> {
    override fun invoke(composer: Any?, changed: Any?): Any? {
        val impl = composer as ComposerImpl
        // Low bits 2 mean no parameters changed. When the composer can skip, the whole body is
        // reused.
        if (((changed as Number).toInt() and 3) == 2 && impl.skipping) {
            impl.skipToGroupEnd()
        } else {
            val companion = Modifier.Companion
            val modifier = companion.padding(start = 56.dp, top = 64.dp).width(540.dp)
            val policy = ColumnKt.columnMeasurePolicy(Arrangement.spacedBy(10.dp), Alignment.Start, impl, 6)
            val compoundKeyHash = impl.compoundKeyHash
            val map = impl.currentCompositionLocalScope()
            val modifier1 = Actual_jvmKt.materializeModifier(impl, modifier)
            val constructor = ComposeUiNode.Constructor
            // Layout node setup: create the node on first insertion, otherwise reuse the existing
            // one. Then set its policy, locals, key hash and modifier.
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
            // The key hash is written only on insertion or when it differs from the remembered
            // value, which avoids redundant node updates.
            if (impl.inserting || impl.rememberedValue() != compoundKeyHash) {
                `Modifier$_CC`.m(compoundKeyHash, impl, compoundKeyHash, setKeyHash)
            }
            val setModifier = ComposeUiNode.SetModifier
            AnchoredGroupPath.set_impl(impl, modifier1, setModifier)
            val movie = m
            UtilsKt.HeroText(UtilsKt.toHero(movie), null, 40, 5, impl, 3456, 2)
            ExceptionsKt.Credits(movie.director, movie.cast, impl, 0)
            // The replace group keeps slot positions stable whether or not the loading line is
            // emitted.
            impl.startReplaceGroup(987038320)
            if (!movie.detailsLoaded) {
                ExceptionsKt.LoadingLine(null, impl, 0, 1)
            }
            impl.end(false)
            OffsetKt.Spacer(impl, companion.height(8.dp))
            val policy1 = RowKt.rowMeasurePolicy(Arrangement.spacedBy(12.dp), Alignment.Top, impl, 6)
            val compoundKeyHash1 = impl.compoundKeyHash
            val map1 = impl.currentCompositionLocalScope()
            val modifier2 = Actual_jvmKt.materializeModifier(impl, companion)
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
            AnchoredGroupPath.set_impl(impl, modifier2, setModifier)
            val empty = Composer.Empty
            val model = vm
            val entry = resume
            val requester = playFocus
            val function = onPlay
            if (entry != null) {
                impl.startReplaceGroup(-1426051892)
                // Remaining minutes are floored and held to at least 1. For example, 5,400,000 −
                // 1,500,000 ms = 3,900,000 ms gives "65m left", and 20,000 ms left shows "1m
                // left".
                val s = "\u25b6  Resume \u00b7 " +
                    ((entry.durationMs - entry.positionMs) / 60000).coerceAtLeast(1L) + "m left"
                // The first button takes playFocus, so the initial focus lands on Resume or Play.
                val modifier3 = companion.focusRequester(requester)
                impl.startReplaceGroup(-45995079)
                // The callback is rebuilt only when onPlay, the view model or the movie changes.
                // Otherwise the remembered instance keeps the button's lambda stable.
                val z = impl.changed(function) or impl.changedInstance(model) or impl.changed(movie)
                var resumeAction = impl.rememberedValue()
                if (z || resumeAction === empty) {
                    resumeAction = MoviePlayAction(function, model, movie, 0)
                    impl.updateRememberedValue(resumeAction)
                }
                val function1 = resumeAction as Function0<*>
                impl.end(false)
                UtilsKt.SableButton(s, function1, modifier3, null, true, impl, 24576, 8)
                impl.startReplaceGroup(-45987526)
                val z1 = impl.changed(function) or impl.changedInstance(model) or impl.changed(movie)
                var restartAction = impl.rememberedValue()
                if (z1 || restartAction === empty) {
                    restartAction = MoviePlayAction(function, model, movie, 1)
                    impl.updateRememberedValue(restartAction)
                }
                val function2 = restartAction as Function0<*>
                impl.end(false)
                UtilsKt.SableButton("Start over", function2, null, null, false, impl, 6, 28)
                impl.end(false)
            } else {
                impl.startReplaceGroup(-1425534936)
                val modifier3 = companion.focusRequester(requester)
                impl.startReplaceGroup(-45981926)
                val z = impl.changed(function) or impl.changedInstance(model) or impl.changed(movie)
                var playAction = impl.rememberedValue()
                if (z || playAction === empty) {
                    playAction = MoviePlayAction(function, model, movie, 2)
                    impl.updateRememberedValue(playAction)
                }
                val function1 = playAction as Function0<*>
                impl.end(false)
                UtilsKt.SableButton("\u25b6  Play", function1, modifier3, null, true, impl, 24582, 8)
                impl.end(false)
            }
            // The label reflects inList as passed in. Toggling only changes it once the caller
            // recomposes with a new value.
            val s = if (inList) "\u2713  On Watchlist" else "+  Watchlist"
            impl.startReplaceGroup(-45972732)
            val z = impl.changedInstance(model) or impl.changed(movie)
            var watchlistAction = impl.rememberedValue()
            if (z || watchlistAction === empty) {
                // The watchlist action is keyed on the model and movie only; onPlay does not
                // affect it.
                watchlistAction = `ComponentRegistry$Builder$$ExternalSyntheticLambda2`(model, 4, movie)
                impl.updateRememberedValue(watchlistAction)
            }
            val function1 = watchlistAction as Function0<*>
            impl.end(false)
            UtilsKt.SableButton(s, function1, null, null, false, impl, 0, 28)
            // Closes the row node and then the column node, in the reverse order of their
            // creation.
            impl.end(true)
            impl.end(true)
        }
        return Unit
    }
}
