/*
 * Builds the activity's whole Compose screen. It collects the flows of navigation, guide,
 * playback, VOD, updates, license and stored preferences into lifecycle-aware state. It hands that
 * state, mostly as State holders, to MainActivityContent for the route on top of the stack. Back
 * presses pop a route or use a two-press exit window, and helper effects run alongside. After the
 * content, at most one dialog is drawn over it, chosen by a fixed priority. A smaller composable
 * renders the message and actions for an empty channel list.
 */
package com.telvevio.tv

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.telvevio.tv.data.SourceStore
import com.telvevio.tv.data.VodKind
import com.telvevio.tv.premium.LicenseManager
import com.telvevio.tv.premium.NagPolicy
import com.telvevio.tv.premium.PremiumNagDialog
import com.telvevio.tv.premium.Tier
import com.telvevio.tv.ui.ChannelFilter
import com.telvevio.tv.ui.GuideUiState
import com.telvevio.tv.ui.GuideViewModel
import com.telvevio.tv.ui.components.LocalUpdateStatus
import com.telvevio.tv.ui.rememberTimeFormat
import com.telvevio.tv.ui.nav.Route
import com.telvevio.tv.ui.nav.Section
import com.telvevio.tv.ui.theme.Sable
import com.telvevio.tv.ui.theme.SableTheme
import com.telvevio.tv.update.AnnouncementDialog
import com.telvevio.tv.update.UpdateDialog
import com.telvevio.tv.update.UpdateState
import com.telvevio.tv.ui.components.SableButton
import kotlinx.coroutines.launch
import com.telvevio.tv.ui.components.rememberToast

/**
 * Takes the store, license manager and nag policy as well as the activity, because preferences,
 * premium tier and nag timing come from them rather than from the activity's own holders.
 */
@Composable
internal fun MainActivityOnCreateContent(
    activity: MainActivity,
    store: SourceStore,
    license: LicenseManager,
    nagPolicy: NagPolicy,
) {
    // Everything, including the dialogs drawn after the content, sits inside this theme, so they
    // all share one composition and one back handler.
    SableTheme(
        content = {
            val stackState = activity.nav.stack.collectAsStateWithLifecycle()
            val stack by stackState
            val guideStateState = activity.guide.state.collectAsStateWithLifecycle()
            val guideState by guideStateState
            val playback = activity.guide.playback.state.collectAsStateWithLifecycle()
            val vodState = activity.vod.state.collectAsStateWithLifecycle()
            val livePrefs = store.livePrefs.collectAsStateWithLifecycle()
            val categoryPrefs = store.categoryPrefs.collectAsStateWithLifecycle()
            val updateStateState = activity.updates.state.collectAsStateWithLifecycle()
            val updateState by updateStateState
            val updateVisible by activity.updates.showDialog.collectAsStateWithLifecycle()
            val announcement by activity.updates.announcement.collectAsStateWithLifecycle()
            val premiumStateState = license.state.collectAsStateWithLifecycle()
            val premiumState by premiumStateState
            val updateStatusState = activity.guide.update.collectAsStateWithLifecycle()
            val updateStatus by updateStatusState
            val library = activity.guide.library.collectAsStateWithLifecycle()
            val refreshPrefs = store.refreshPrefs.collectAsStateWithLifecycle()
            val premiumNagDialogState = remember { mutableStateOf(false) }
            var premiumNagDialog by premiumNagDialogState
            val timeFormat = rememberTimeFormat()
            val now = guideState.now
            val current = stack.last()
            val toast = rememberToast()
            val scope = rememberCoroutineScope()
            var lastBackAt by remember { mutableLongStateOf(0L) }
            BackHandler {
                // This is read before the when so that one timestamp both checks and arms the exit
                // window.
                val pressedAt = System.currentTimeMillis()
                // The order of these branches matters: popping comes first, then the exit check,
                // and arming the timer comes last.
                when {
                    // back() returning true means a route was popped, so the back press is used up
                    // and no exit timer starts.
                    activity.nav.back() -> Unit
                    // lastBackAt starts at 0, so the first press at the root always falls through
                    // to the toast. A second press 1500 ms later finishes the activity. One 2500
                    // ms later re-arms the window and shows the toast again.
                    pressedAt - lastBackAt < 2000L -> activity.finish()
                    else -> {
                        lastBackAt = pressedAt
                        toast.show("Press back again to exit")
                    }
                }
            }
            RouteNavigationEffects(activity, current)()
            LaunchedEffect(Unit) { activity.guide.loadLibraryInfo() }
            ScreenNameRecorder(activity, current)()
            LicenseRefresher(license)()
            PendingCrashReportSender(activity)()
            val previousTop = remember { mutableStateOf<Route?>(null) }
            NagScheduler(nagPolicy, previousTop, premiumNagDialogState, premiumStateState, current)()
            val lastPlaylistAt = remember { mutableLongStateOf(0L) }
            PlaylistChangeReset(activity, lastPlaylistAt, library)()
            VodLoader(
                (current as? Route.Home)?.section?.let { if (it == Section.Movies) VodKind.MOVIE else if (it == Section.Series) VodKind.SERIES else null },
                activity,
            )()
            CompositionLocalProvider(
                LocalUpdateStatus provides if (current is Route.LivePlayer || current is Route.VodPlayer) null else updateStatus,
            ) {
                // Most inputs are passed as State objects, not values, so they are read inside
                // MainActivityContent. playing and the provider above both test for the two player
                // routes, so the update status is provided as null while video plays.
                MainActivityContent(
                    current, activity, store, license, premiumStateState, guideStateState, vodState,
                    updateStatusState, updateStateState, livePrefs, categoryPrefs, refreshPrefs, library,
                    timeFormat, stackState, now, toast, playback,
                    playing = current is Route.LivePlayer || current is Route.VodPlayer,
                    openSettings = remember(activity) { NavActions(activity, 0) },
                    openItem = remember(activity) { ItemActions(activity, 0) },
                )
            }
            val showRootChrome = current is Route.Home ||
                current is Route.Settings || current is Route.MovieDetail || current is Route.SeriesDetail
            // The premium nag is not shown over Settings
            val nagAllowed = current is Route.Home || current is Route.MovieDetail || current is Route.SeriesDetail
            val updateBlocking = showRootChrome && updateVisible && updateState !is UpdateState.Idle
            when {
                // Only the first matching branch draws, so an update dialog beats an announcement,
                // which beats the nag. The update dialog needs the root chrome route, the visible
                // flag and a non-Idle state.
                updateBlocking -> UpdateDialog(activity.updates, updateState)
                // announcement is a delegated property and cannot be smart-cast after the null
                // check, so it is unwrapped again with let.
                showRootChrome && announcement != null ->
                    announcement?.let { AnnouncementDialog(it, activity.updates::dismissAnnouncement) }
                // The flag is set elsewhere through the shared state holder. If the tier leaves
                // FREE or the route changes, the dialog disappears without this code clearing the
                // flag.
                premiumNagDialog && nagAllowed && premiumState.tier == Tier.FREE -> {
                    // Each button clears the flag before acting, so the dialog is gone on the next
                    // frame. The trial start runs in the composition's coroutine scope, and that
                    // scope is cancelled if this content leaves composition.
                    PremiumNagDialog(
                        state = premiumState,
                        onTrial = {
                            premiumNagDialog = false
                            scope.launch { StartTrialAction(license, toast, activity).start() }
                        },
                        onSubscribe = {
                            premiumNagDialog = false
                            activity.nav.push(Route.Settings)
                        },
                        onLater = { premiumNagDialog = false },
                    )
                }
            }
        },
    )
}

/**
 * The caller owns groupsOpen and the focus requester. This composable only writes the first and
 * attaches the second.
 */
@Composable
internal fun EmptyChannelsMessage(
    state: GuideUiState,
    focusRequester: FocusRequester,
    viewModel: GuideViewModel,
    groupsOpen: MutableState<Boolean>,
) {
    // The filter is read once, so the heading and the hint below always agree.
    val filter = state.filter
    // Favorites gets its own wording, and every other filter names its label.
    Text(
        if (filter == ChannelFilter.Favorites) "No favorite channels yet" else "No channels in ${filter.label}",
        color = Sable.TextPrimary,
        style = MaterialTheme.typography.titleMedium,
    )
    if (filter == ChannelFilter.Favorites) {
        // The extra hint appears only for Favorites, because an empty favorites list is fixed by
        // adding favorites, not by changing groups.
        Text("Highlight a channel and hold OK (or press Menu) to add it.", color = Sable.TextSecondary)
    }
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // The focus requester is on the primary button, so a caller that requests focus lands on
        // "Show all channels".
        SableButton(
            "Show all channels",
            onClick = { viewModel.showAllChannels() },
            modifier = Modifier.focusRequester(focusRequester),
            primary = true,
        )
        // Setting the caller's state to true is this button's whole effect, and the caller decides
        // what opening the groups means.
        SableButton("Groups", onClick = { groupsOpen.value = true })
    }
}
