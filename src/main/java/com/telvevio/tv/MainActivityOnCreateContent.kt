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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.telvevio.tv.data.SourceStore
import com.telvevio.tv.premium.LicenseManager
import com.telvevio.tv.premium.NagPolicy
import com.telvevio.tv.premium.Tier
import com.telvevio.tv.ui.ChannelFilter
import com.telvevio.tv.ui.GuideUiState
import com.telvevio.tv.ui.GuideViewModel
import com.telvevio.tv.ui.components.LocalUpdateStatus
import com.telvevio.tv.ui.nav.Route
import com.telvevio.tv.ui.theme.Sable
import com.telvevio.tv.ui.theme.SableTheme
import com.telvevio.tv.update.UpdateState

/**
 * Root content for the activity. It collects state from nav, guide, VOD, store, updates and
 * license, draws the current route, and puts dialogs on top.
 */
@Composable
internal fun MainActivityOnCreateContent(
    activity: MainActivity,
    store: SourceStore,
    license: LicenseManager,
    nagPolicy: NagPolicy,
) {
    SableTheme(
        content = {
            val stack by activity.nav.stack.collectAsStateWithLifecycle()
            val guideState by activity.guide.state.collectAsStateWithLifecycle()
            val position by activity.guide.playback.state.collectAsStateWithLifecycle()
            val vodState by activity.vod.state.collectAsStateWithLifecycle()
            val availability by store.livePrefs.collectAsStateWithLifecycle()
            val categoryPrefs by store.categoryPrefs.collectAsStateWithLifecycle()
            val goTv: () -> Unit = remember(activity) { { activity.switchToLegacyTvMode() } }
            val updateState by activity.updates.state.collectAsStateWithLifecycle()
            val updateVisible by activity.updates.showDialog.collectAsStateWithLifecycle()
            val announcement by activity.updates.announcement.collectAsStateWithLifecycle()
            val premiumState by license.state.collectAsStateWithLifecycle()
            val updateStatus by activity.guide.update.collectAsStateWithLifecycle()
            val library by activity.guide.library.collectAsStateWithLifecycle()
            val refreshPrefs by store.refreshPrefs.collectAsStateWithLifecycle()
            var premiumNagDialog by remember { mutableStateOf(false) }
            val timeFormat = rememberTimeFormat()
            val previewInstant = guideState.now
            val current = stack.last()
            val toast = rememberToast()
            var lastBackAt by remember { mutableLongStateOf(0L) }
            BackHandler {
                // Wall-clock time is used here, so a clock change between presses can shorten or
                // stretch the 2000 ms window.
                val now2 = System.currentTimeMillis()
                when {
                    // pop() returning true means a route was popped, so the back press is used up
                    // and no exit timer starts.
                    activity.nav.pop() -> Unit
                    // Exit needs two back presses within 2000 ms while the stack can't pop. With
                    // lastBackAt starting at 0, the first press always falls through to the toast,
                    // since wall-clock time is far past 2000.
                    now2 - lastBackAt < 2000L -> activity.finish()
                    else -> {
                        lastBackAt = now2
                        toast.show("Press back again to exit")
                    }
                }
            }
            LaunchedEffect(current) { activity.reconcilePinRoute(current) }
            LaunchedEffect(Unit) { activity.guide.loadLibraryInfo() }
            LaunchedEffect(current) { activity.trackRoute(current) }
            LaunchedEffect(Unit) { license.refresh() }
            var nagShownFor by remember { mutableStateOf<Route?>(null) }
            LaunchedEffect(current) {
                // nagShownFor keeps the nag from showing again for the same route while it stays
                // on top. The policy is only asked when the tier is FREE and the route differs,
                // because && stops early.
                if (current != nagShownFor && premiumState.tier == Tier.FREE && nagPolicy.shouldShow(carousel = false)) {
                    // This is set before the dialog is raised, so the effect running again for
                    // this route does nothing.
                    nagShownFor = current
                    premiumNagDialog = true
                }
            }
            var lastManualRefreshAt by remember { mutableLongStateOf(-1L) }
            LaunchedEffect(library.playlistAt) {
                // Report only changes after the first observed playlist timestamp
                val at = library.playlistAt
                if (at != null) {
                    // Zero or above means a timestamp was already seen, since lastManualRefreshAt
                    // starts at -1. The first non-null value only primes it, so opening the screen
                    // never reports a refresh. A later, different timestamp does.
                    if (lastManualRefreshAt >= 0 && at != lastManualRefreshAt) {
                        activity.onPlaylistRefreshed(library)
                    }
                    lastManualRefreshAt = at
                }
            }
            val openSearch = remember(activity) { { _: Any? -> activity.nav.push(Route.Search) } }
            CompositionLocalProvider(
                LocalUpdateStatus provides if (current is Route.LivePlayer || current is Route.VodPlayer) null else updateStatus,
            ) {
                // Only Home is drawn from this block. Every other route falls to Unit here.
                when (current) {
                    is Route.Home -> HomeScreen(
                        settings = guideState.settings,
                        watchEntries = guideState.watchEntries,
                        popularLive = guideState.popularLive,
                        updateStatus = updateStatus,
                        onFetchGuide = { guideState.channelsList.take(12) },
                        nowInstant = previewInstant,
                        timeFormat = timeFormat,
                        onTileClick = openSearch,
                        onTvClick = goTv,
                        onWatchPrevious = { e ->
                            val item = guideState.channelsList.firstOrNull { it.streamId == e.streamId }
                                ?: guideState.channelsList.firstOrNull { it.guideKey == e.guideKey }
                            val loopback = guideState.settings.startServerEnabled
                            item?.let {
                                // The push is wrapped so that for isPlus channels gateCatchupOr
                                // decides whether it runs. Other channels open directly.
                                val open = { activity.nav.push(Route.LivePlayer(it, loopback)) }
                                if (it.isPlus) activity.gateCatchupOr(open) else open()
                            }
                        },
                    )
                    else -> Unit
                }
            }
            val showRootChrome = current is Route.Home ||
                current is Route.Settings || current is Route.MovieDetail || current is Route.SeriesDetail
            // The premium nag is not shown over Settings
            val nagAllowed = current is Route.Home || current is Route.MovieDetail || current is Route.SeriesDetail
            val updateBlocking = showRootChrome && updateVisible && updateState !is UpdateState.Idle
            when {
                // Only one dialog shows at a time. An active update comes first, then an
                // announcement, then the premium nag. A pending nag waits until the ones above it
                // clear.
                updateBlocking -> UpdateDialog(activity.updates, updateState)
                showRootChrome && announcement != null ->
                    announcement?.let { AnnouncementDialog(it, activity.updates::dismissAnnouncement) }
                // The tier is checked again here because a trial or license refresh can end FREE
                // while the flag is still true. The dialog then stays hidden but the flag stays
                // set.
                premiumNagDialog && nagAllowed && premiumState.tier == Tier.FREE -> {
                    PremiumNagDialog(
                        intent = premiumState,
                        onTrial = {
                            premiumNagDialog = false
                            license.startTrial()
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

@Composable
internal fun EmptyChannelsMessage(
    state: GuideUiState,
    focusRequester: FocusRequester,
    viewModel: GuideViewModel,
    groupsOpen: MutableState<Boolean>,
) {
    // Favorites gets its own wording. Every other filter names itself through its label.
    val filter = state.filter
    Text(
        if (filter == ChannelFilter.Favorites) "No favorite channels yet" else "No channels in ${filter.label}",
        color = Sable.TextPrimary,
        style = MaterialTheme.typography.titleMedium,
    )
    if (filter == ChannelFilter.Favorites) {
        Text("Highlight a channel and hold OK (or press Menu) to add it.", color = Sable.TextSecondary)
    }
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // The focusRequester goes on the primary button so callers can move D-pad focus onto "Show
        // all channels" when the list is empty.
        SableButton(
            "Show all channels",
            onClick = { viewModel.showAllChannels() },
            modifier = Modifier.focusRequester(focusRequester),
            primary = true,
        )
        // This sets the caller-owned state, and the caller opens the groups panel in response.
        SableButton("Groups", onClick = { groupsOpen.value = true })
    }
}
