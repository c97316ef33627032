/*
 * Maps each navigation route to the screen composable that draws it, and wires that screen's
 * callbacks to the activity's navigation, the VOD and guide models, and the source store. On every
 * recomposition it reads the current values of the State holders it was given, so screens follow
 * changes in guide, VOD, playback, premium and update state. Callbacks are wrapped in remember so
 * the same lambda instance survives recomposition while its keys stay equal. Moving forward goes
 * through activity.route, moving back goes through activity.goBack, and saved settings go through
 * SourceStore.
 */
package com.telvevio.tv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.telvevio.tv.ui.settings.SourcesScreen
import com.telvevio.tv.data.CategoryKind
import com.telvevio.tv.data.CategoryPrefs
import com.telvevio.tv.data.LivePrefs
import com.telvevio.tv.data.RefreshPrefs
import com.telvevio.tv.data.Source
import com.telvevio.tv.data.SourceStore
import com.telvevio.tv.data.VodItem
import com.telvevio.tv.data.VodKind
import com.telvevio.tv.ui.player.PlayerScreen
import com.telvevio.tv.playback.PlaybackState
import com.telvevio.tv.premium.LicenseManager
import com.telvevio.tv.premium.PremiumScreen
import com.telvevio.tv.premium.PremiumState
import com.telvevio.tv.premium.Tier
import com.telvevio.tv.premium.timeLeft
import com.telvevio.tv.ui.GuideUiState
import com.telvevio.tv.ui.LibraryInfo
import com.telvevio.tv.ui.TimeFormat
import com.telvevio.tv.ui.UpdateStatus
import com.telvevio.tv.ui.guide.GuideScreen
import com.telvevio.tv.ui.settings.SettingsScreen
import com.telvevio.tv.ui.nav.Route
import com.telvevio.tv.ui.nav.Section
import com.telvevio.tv.ui.search.SearchScreen
import com.telvevio.tv.ui.vod.MovieDetailScreen
import com.telvevio.tv.ui.vod.PlayRequest
import com.telvevio.tv.ui.vod.SeriesDetailScreen
import com.telvevio.tv.ui.vod.VodHomeScreen
import com.telvevio.tv.ui.vod.VodPlayerScreen
import com.telvevio.tv.ui.vod.VodUiState
import com.telvevio.tv.ui.vod.VodViewModel
import com.telvevio.tv.update.UpdateState
import java.time.Instant

/**
 * Shows the screen for the [Route] on top of the back stack. [stack] decides
 * whether the Sources screen offers a way back.
 */
class RouteContent(
    private val activity: MainActivity,
    private val store: SourceStore,
    private val license: LicenseManager,
    private val guideState: State<GuideUiState>,
    private val vodState: State<VodUiState>,
    private val playback: State<PlaybackState>,
    private val livePrefs: State<LivePrefs>,
    private val refreshPrefs: State<RefreshPrefs>,
    private val updateState: State<UpdateState>,
    private val library: State<LibraryInfo>,
    private val premium: State<PremiumState>,
    private val update: State<UpdateStatus?>,
    private val catPrefs: State<Map<CategoryKind, CategoryPrefs>>,
    private val now: Instant,
    private val fmt: TimeFormat,
    private val openItem: (VodItem) -> Unit,
    private val openSettings: () -> Unit,
    private val stack: State<List<Route>>,
) {
    /**
     * Dispatches on the route type, and every branch draws exactly one screen, so whichever route
     * is on top of the stack decides what appears.
     */
    @Composable
    operator fun invoke(route: Route) {
        when (route) {
            is Route.Home -> {
                // The Home route keeps its section as data, so switching sections through
                // nav.switchSection changes the screen without pushing a new route.
                when (route.section) {
                    // The lambdas for opening categories and watching push new routes. They are
                    // remembered per activity so the guide screen gets stable callbacks across
                    // recompositions.
                    Section.Live -> GuideScreen(
                        activity.guide, guideState.value, playback.value,
                        onSwitch = remember(activity.nav) { activity.nav::switchSection },
                        onSettings = openSettings,
                        onOpenCategories = remember(activity) {
                            { activity.route(Route.ManageCategories(CategoryKind.LIVE)) }
                        },
                        onWatch = remember(activity) { { activity.route(Route.LivePlayer) } },
                    )
                    // Movies and Series share one home screen and differ only in the VodKind
                    // passed in. For example, Section.Series becomes VodKind.SERIES.
                    Section.Movies , Section.Series -> VodHomeScreen(
                        kind = if (route.section == Section.Movies) VodKind.MOVIE else VodKind.SERIES,
                        vod = activity.vod, now = now, fmt = fmt,
                        onSwitch = remember(activity.nav) { activity.nav::switchSection },
                        onSettings = openSettings, onOpen = openItem,
                        onOpenCategories = remember(activity) { { kind -> activity.route(Route.ManageCategories(kind)) } },
                        onResume = remember(activity) { ItemActions(activity, 5) },
                    )
                    // Search opens VOD items through activity.openVod, whereas the Movies and
                    // Series home opens them through the injected openItem callback.
                    Section.Search ->
                        SearchScreen(
                        guide = activity.guide, vod = activity.vod,
                        now = now, fmt = fmt,
                        onSwitch = remember(activity.nav) { activity.nav::switchSection },
                        onSettings = openSettings,
                        onOpenVod = remember(activity) { { item -> activity.openVod(item) } }, onOpenItem = remember(activity) { ItemActions(activity, 6) },
                    )
                }
            }
            // The version label is computed here from the build config and the update state on
            // each recomposition.
            Route.Settings -> {
                // A placeholder update URL means no update channel, so no version line.
                val versionLabel = if (BuildConfig.UPDATE_URL.contains("YOUR-SITE")) {
                    null
                } else {
                    // Available and NeedsPermission produce the same "update available" text. Any
                    // state not matched here falls back to the bare version.
                    when (updateState.value) {
                        is UpdateState.Available, is UpdateState.NeedsPermission -> "Version ${BuildConfig.VERSION_NAME} · update available"
                        UpdateState.Checking -> "Checking…"
                        UpdateState.UpToDate -> "Version ${BuildConfig.VERSION_NAME} · up to date"
                        else -> "Version ${BuildConfig.VERSION_NAME}"
                    }
                }
                // Both save callbacks are bound references to store methods. The playlist and
                // guide refresh actions are bound to activity.guide and are re-remembered only if
                // that object changes.
                SettingsScreen(
                store.source.value, livePrefs.value,
                now, fmt,
                onSave = remember(store) { store::saveLivePrefs },
                onOpenSources = remember(activity) { { activity.route(Route.Sources) } },
                onManageCategories = remember(activity) { { kind: CategoryKind -> activity.route(Route.ManageCategories(kind)) } },
                onClearRecentSearches = remember(activity.vod) { activity.vod::clearRecentSearches },
                updateStatus = versionLabel,
                onCheckUpdates = remember(activity) { { activity.checkForUpdates() } },
                premiumLabel = when (premium.value.tier) {
                    // The Free label quotes the price from the current premium info.
                    Tier.FREE -> "Free · go Premium for ${premium.value.info.price}"
                    // The Trial label shows the remaining time computed by timeLeft from
                    // trialEndsAt.
                    Tier.TRIAL -> "Free trial · ${timeLeft(premium.value.trialEndsAt)}"
                    Tier.PREMIUM -> "Premium · thank you!"
                },
                onOpenPremium = remember(activity) { { activity.route(Route.Premium) } },
                refreshPrefs = refreshPrefs.value,
                library = library.value,
                update = update.value,
                onSaveRefreshPrefs = remember(store) { store::saveRefreshPrefs },
                onUpdatePlaylist = remember(activity.guide) { activity.guide::updatePlaylistNow },
                onIndexGuide = remember(activity.guide) { activity.guide::updateGuideNow })
            }
            // Premium gets the current state snapshot together with the license manager.
            Route.Premium ->
                PremiumScreen(premium.value, license)
            is Route.ManageCategories -> {
                // The category kind picks the data path. LIVE maps to a null VodKind and uses
                // guide data, while MOVIES and SERIES use the matching VOD section.
                val categoryKind = route.kind
                val vodKind = when (categoryKind) {
                    CategoryKind.LIVE -> null
                    CategoryKind.MOVIES -> VodKind.MOVIE
                    CategoryKind.SERIES -> VodKind.SERIES
                }
                // Keyed on vodKind, so retry runs once when the screen enters with a VOD kind and
                // runs again only if the kind changes. For LIVE, nothing runs.
                LaunchedEffect(vodKind) {
                    vodKind?.let { activity.vod.retry(it) }
                }
                // This builds (category, item count) pairs in the order the saved prefs arrange
                // them.
                val catCounts: List<Pair<String, Int>> = if (vodKind == null) {
                    // For live categories, the pairs come ready-made from the guide state.
                    guideState.value.providerCategories
                } else {
                    // The VOD state is read once here, so the grouping and the arrangement work
                    // from the same snapshot.
                    val uiState = vodState.value
                    // Items are counted per category. If the catalog is not loaded yet, the null
                    // chain falls through to an empty list.
                    uiState.section(vodKind).catalog
                        ?.items
                        ?.groupingBy { it.category }
                        ?.eachCount()
                        ?.let { s -> uiState.prefs(vodKind)
                            .arrange(VodViewModel.providerCategories(vodKind, uiState)).map {
                                // Each arranged category gets its count, or 0 when no item carries
                                // it. For example, items in A, A and B give {A=2, B=1}, so an
                                // arranged list [B, A, C] becomes [(B,1), (A,2), (C,0)].
                                it to (s[it] ?: 0)
                            } }
                        ?: emptyList()
                }
                // When no prefs are stored for this kind, a default CategoryPrefs is used. The
                // loading flag comes from the guide for LIVE and from the matching VOD section
                // otherwise.
                ManageCategoriesScreen(
                    kind = categoryKind, counts = catCounts, prefs = catPrefs.value[route.kind] ?: CategoryPrefs(),
                    loading = when (vodKind) { null -> guideState.value.loading; else -> vodState.value.section(vodKind).loading },
                    onSave = remember(store, route.kind) { { prefs: CategoryPrefs -> store.saveCategoryPrefs(route.kind, prefs) } },
                )
            }
            // The live player shares the guide and playback state with the Live home screen, and
            // closing it pops the route.
            Route.LivePlayer ->
                PlayerScreen(activity.guide, guideState.value, playback.value,
                onBack = remember(activity) { { activity.goBack() } })
            // The source is saved before goBack pops the screen. onBack is null when Sources is
            // the only route on the stack, so from the first screen there is nothing to return to.
            Route.Sources ->
                SourcesScreen(
                store.source.value,
                onSave = remember(store, activity) { { source: Source -> store.saveSource(source); activity.goBack() } },
                onBack = if (stack.value.size > 1) remember(activity) { { activity.goBack() } } else null)
            is Route.MovieDetail ->
                MovieDetailScreen(route.movie, activity.vod, now, fmt,
                onPlay = remember(activity) { ItemActions(activity, 2) })
            is Route.SeriesDetail ->
                SeriesDetailScreen(route.series, activity.vod, now, fmt,
                onPlay = remember(activity) { ItemActions(activity, 2) })
            is Route.VodPlayer ->
                VodPlayerScreen(route.request, activity.vod, now, fmt,
                onNext = remember(activity) { ItemActions(activity, 4) },
                onExit = remember(activity) { { activity.goBack() } })
        }
    }
}
