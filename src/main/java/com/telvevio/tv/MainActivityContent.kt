/*
 * Composes the main screen: a crossfade between screens for the top route, with a free-tier
 * watermark, an exit toast and an update progress bar layered over it. Every input arrives as a
 * State holder or value from the caller, and reading `.value` here subscribes this composable to
 * changes. Children of the Box are drawn in order, so each overlay declared after the Crossfade
 * sits above the screen content.
 */
package com.telvevio.tv

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.Crossfade
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.telvevio.tv.data.CategoryKind
import com.telvevio.tv.data.CategoryPrefs
import com.telvevio.tv.data.LivePrefs
import com.telvevio.tv.data.RefreshPrefs
import com.telvevio.tv.data.SourceStore
import com.telvevio.tv.data.VodItem
import com.telvevio.tv.playback.PlaybackState
import com.telvevio.tv.premium.LicenseManager
import com.telvevio.tv.premium.PremiumState
import com.telvevio.tv.premium.Tier
import com.telvevio.tv.ui.GuideUiState
import com.telvevio.tv.ui.LibraryInfo
import com.telvevio.tv.ui.TimeFormat
import com.telvevio.tv.ui.UpdateStatus
import com.telvevio.tv.ui.components.ToastState
import com.telvevio.tv.ui.nav.Route
import com.telvevio.tv.ui.theme.Sable
import com.telvevio.tv.ui.vod.VodUiState
import com.telvevio.tv.update.UpdateState

import java.time.Instant

import com.telvevio.tv.ui.components.FreeWatermark
import com.telvevio.tv.ui.components.ToastHost

@Composable
fun MainActivityContent(
    top: Route,
    activity: MainActivity,
    store: SourceStore,
    license: LicenseManager,
    premium: State<PremiumState>,
    guideState: State<GuideUiState>,
    vodState: State<VodUiState>,
    update: State<UpdateStatus?>,
    updateState: State<UpdateState>,
    livePrefs: State<LivePrefs>,
    catPrefs: State<Map<CategoryKind, CategoryPrefs>>,
    refreshPrefs: State<RefreshPrefs>,
    library: State<LibraryInfo>,
    fmt: TimeFormat,
    stack: State<List<Route>>,
    now: Instant,
    exitToast: ToastState,
    playback: State<PlaybackState>,
    playing: Boolean,
    openSettings: () -> Unit,
    openItem: (VodItem) -> Unit,
) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // During the transition the lambda also runs for the outgoing route, so the content is
        // built from `route` rather than `top`. The value returned by RouteContent for these
        // states is then called with that route.
        Crossfade(top, label = "screen") { route ->
            RouteContent(
                activity, store, license, guideState, vodState, playback, livePrefs,
                refreshPrefs, updateState, library, premium, update,
                catPrefs, now, fmt, openItem, openSettings, stack,
            )(route)
        }
        // The watermark shows only on the FREE tier and never over the Premium route. It is
        // anchored bottom-right, clear of the toast at bottom-centre.
        if (premium.value.tier == Tier.FREE && top !is Route.Premium) {
            FreeWatermark(Modifier.align(Alignment.BottomEnd).padding(end = 20.dp, bottom = 18.dp))
        }
        ToastHost(exitToast, Modifier.align(Alignment.BottomCenter).padding(bottom = 32.dp))

        // Top progress bar — shown while an update status is present and has not
        // failed, hidden during playback.
        val status = update.value
        // Visible only while a status exists, has not failed and nothing is playing. `playing` is
        // a plain Boolean, so the bar reacts only when the caller recomposes with a new value.
        AnimatedVisibility(
            visible = status != null && !status.failed && !playing,
            modifier = Modifier.align(Alignment.TopCenter),
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            // This reads `update.value` again instead of `status`. If the status turns null, the
            // content stays composed for the fade-out and falls through to the indeterminate bar.
            val fraction = update.value?.fraction
            val barModifier = Modifier.fillMaxWidth().height(3.dp)
            // A null fraction gives an indeterminate, continuously animating bar. Otherwise the
            // bar is determinate, so a fraction of 0.4 fills 40% of the width. The transparent
            // track leaves only the filled part visible.
            if (fraction == null) {
                LinearProgressIndicator(
                    modifier = barModifier,
                    color = Sable.Accent,
                    trackColor = Color.Transparent,
                )
            } else {
                LinearProgressIndicator(
                    progress = { fraction },
                    modifier = barModifier,
                    color = Sable.Accent,
                    trackColor = Color.Transparent,
                )
            }
        }
    }
}
