package com.telvevio.tv.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.telvevio.tv.data.Catchup
import com.telvevio.tv.data.CatchupUrls
import com.telvevio.tv.data.CategoryKind
import com.telvevio.tv.data.CategoryPrefs
import com.telvevio.tv.data.GuideRepository
import com.telvevio.tv.data.GuideRow
import com.telvevio.tv.data.LiveChannels
import com.telvevio.tv.data.LiveLineup
import com.telvevio.tv.data.LiveSort
import com.telvevio.tv.data.Program
import com.telvevio.tv.data.SourceStore
import com.telvevio.tv.data.categoryName
import com.telvevio.tv.playback.PlaybackManager
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** State and actions for the live TV guide screen. */
class GuideViewModel(app: Application) : AndroidViewModel(app) {

    internal val repo = GuideRepository(app)
    internal val store = SourceStore.get(app)
    internal val playback = PlaybackManager.get(app)

    internal val _state = MutableStateFlow(GuideUiState())
    val state = _state.asStateFlow()

    internal val _update = MutableStateFlow<UpdateStatus?>(null)
    val update = _update.asStateFlow()
    /** Reports a refresh step: its [stage] text and a fraction done, or null when unknown. */
    fun interface SyncProgress { fun report(stage: String, fraction: Float?) }

    /** True while the guide may start channel previews. */
    var liveActive: Boolean = true
    private val _library = MutableStateFlow(LibraryInfo(0L, 0L))
    val library = _library.asStateFlow()

    /**
     * The playlist-canonical lineup as loaded. Kept so the ordering prefs can
     * re-arrange instantly without re-fetching.
     */
    private var lineup: LiveLineup? = null
    internal var channels: LiveChannels? = null
    internal var epg: Map<String, List<Program>> = emptyMap()
    /** When the rows were last built; they are rebuilt once this is two hours old. */
    private var builtAt: Instant = Instant.EPOCH

    /** Cancels a superseded load so a stale run can never clobber the rows. */
    internal var loadJob: Job? = null
    /** Auto-hide for the current update message. */
    private var updateMessageJob: Job? = null
    /** The pending channel preview. */
    internal var previewJob: Job? = null
    /** Auto-commit job for a typed channel-number. */
    private var digitJob: Job? = null
    /** Debounces channel-step bursts before tuning. */
    private var zapJob: Job? = null
    /** End of the catch-up chunk being played. */
    internal var catchupChunkEnd: Instant? = null
    /** Serializes source refreshes so the timer cannot overlap a manual run. */
    internal var updateJob: Job? = null

    init {
        // Tick the clock.
        viewModelScope.launch { startClock() }
        // Whenever the source changes, show its cached data (or fetch it).
        viewModelScope.launch { collectSource() }
        // A catch-up chunk that ends chains the next one, or goes live.
        viewModelScope.launch { collectPlayback() }
        // Re-arrange (no re-fetch) the moment any view preference changes.
        viewModelScope.launch {
            store.livePrefs.collect { rearrange() }
        }
        viewModelScope.launch {
            store.categoryPrefs.collect { rearrange() }
        }
        viewModelScope.launch {
            store.favorites.collect { favorites ->
                _state.update { it.copy(favorites = favorites).refilter(keepSelection = true) }
            }
        }
        // Check every minute whether a scheduled refresh is due.
        viewModelScope.launch {
            while (true) {
                delay(60_000)
                updateIfDue()
            }
        }
        viewModelScope.launch {
            store.refreshPrefs.collect { updateIfDue() }
        }
    }

    /** The plain clock: "now" every 30 seconds, without moving the window. */
    private suspend fun tickClock() {
        while (true) {
            _state.update { it.copy(now = Instant.now()) }
            delay(30_000)
        }
    }

    /** The plain source follower: the saved copy of the app's library, else a first load. */
    private suspend fun followSource() {
        store.source.collect { source ->
            refreshLibraryInfo(keyOf(source))
            // A newer source cancels the previous load so its results cannot overwrite this
            // one.
            loadJob?.cancel()
            loadJob = viewModelScope.launch {
                val cached = repo.loadCached(getApplication())
                channels = cached?.channels
                epg = cached?.epg.orEmpty()
                // Cached data is shown at once. An unconfigured source with no cache just ends
                // the spinner.
                if (channels != null) showLineup(resetWindow = true)
                else if (source.isConfigured) retryFirstLoad()
                else _state.update { it.copy(loading = false) }
            }
        }
    }

    internal fun flash(message: String) {
        _update.value = UpdateStatus(message, null, true)
        updateMessageJob?.cancel()
        updateMessageJob = viewModelScope.launch {
            delay(4_000)
            _update.value = null
        }
    }

    internal fun refreshLibraryInfo(key: String) {
        _library.value = LibraryInfo(playlistUpdatedAt(key), epgUpdatedAt(key))
    }

    /** Runs whichever scheduled refresh is due, or rebuilds stale rows. */
    internal fun updateIfDue() {
        val source = store.source.value
        if (!source.isConfigured) return
        // Skipped while a refresh runs or before any channels are loaded; the first load goes
        // through retryFirstLoad instead.
        if (updateJob?.isActive == true || channels == null) return
        val key = keyOf(source)
        val prefs = store.refreshPrefs.value
        val now = System.currentTimeMillis()
        // An interval of 0 turns that scheduled refresh off. Hours convert to milliseconds, so 6
        // hours gives 21,600,000 ms.
        val playlistDue = prefs.playlistHours > 0 &&
            now - playlistUpdatedAt(key) >= prefs.playlistHours * 3_600_000L
        val epgDue = prefs.epgHours > 0 &&
            now - epgUpdatedAt(key) >= prefs.epgHours * 3_600_000L
        when {
            // A due playlist refresh takes the EPG along when the prefs tie them together or the
            // EPG is also due.
            playlistDue -> runUpdate(playlist = true, withEpg = prefs.epgWithPlaylist || epgDue, firstLoad = false)
            epgDue -> runUpdate(playlist = false, withEpg = true, firstLoad = false)
            // With nothing to download, rows older than two hours are rebuilt from the parsed data
            // so the programme windows move on.
            Duration.between(builtAt, Instant.now()).toHours() >= 2L -> showLineup(resetWindow = false)
        }
    }

    /** Build rows from the already-parsed channels and EPG. */
    fun showLineup(resetWindow: Boolean) {
        val loaded = channels ?: return
        val built = Instant.now()
        builtAt = built
        val builtLineup = repo.build(loaded, epg, built)
        lineup = builtLineup
        val a = arrange(builtLineup)
        val now = Instant.now()
        _state.update { state ->
            val error = when {
                builtLineup.rows.isEmpty() ->
                    "The playlist has no live channels."
                a.rows.isEmpty() ->
                    "All live TV groups are hidden. Show some under Settings → Live TV groups."
                else -> null
            }
            // A group filter survives only while that group is still visible; a vanished group
            // falls back to All, and other filters are kept.
            val stillVisible = (state.filter as? ChannelFilter.Group)?.takeIf { it.name in a.groups }
            val filter = stillVisible
                ?: state.filter.let { if (it is ChannelFilter.Group) ChannelFilter.All else it }
            val refreshed = state.copy(
                loading = false, error = error, allRows = a.rows, filter = filter,
                now = now, groups = a.groups, providerCategories = a.provider,
            )
            if (resetWindow) {
                // A reset puts the window at the current half hour, the cursor on the first row,
                // and the selection on what airs now.
                val reset = refreshed.copy(windowStart = floor30(now)).refilter(keepSelection = false)
                val row = reset.rows.firstOrNull()
                reset.copy(selectedRow = 0, selectedProgram = row?.indexAt(now) ?: 0)
            } else {
                refreshed.refilter(keepSelection = true)
            }
        }
        // Previews start only after a reset and only when the guide allows them.
        if (resetWindow && liveActive) schedulePreview(immediate = false)
    }

    /** Changes only the projection; channels and EPG are not rebuilt. */
    internal fun rearrange() {
        val lineup = lineup ?: return
        val a = arrange(lineup)
        _state.update { state ->
            val stillVisible = (state.filter as? ChannelFilter.Group)?.takeIf { it.name in a.groups }
            val filter = stillVisible
                ?: state.filter.let { if (it is ChannelFilter.Group) ChannelFilter.All else it }
            state.copy(
                allRows = a.rows, filter = filter, groups = a.groups, providerCategories = a.provider,
            ).refilter(keepSelection = true)
        }
    }

    /** Refresh the playlist (and the EPG when the prefs ask for it) now. */
    fun updatePlaylistNow() {
        if (store.source.value.isConfigured) {
            if (channels == null) retryFirstLoad()
            else runUpdate(
                playlist = true,
                withEpg = store.refreshPrefs.value.epgWithPlaylist,
                firstLoad = false,
            )
        }
    }

    fun retryFirstLoad() {
        if (updateJob?.isActive == true) return
        _state.update { it.copy(loading = true, error = null) }
        runUpdate(playlist = true, withEpg = true, firstLoad = true)
    }

    fun runUpdate(playlist: Boolean, withEpg: Boolean, firstLoad: Boolean) {
        if (updateJob?.isActive == true) return
        val source = store.source.value
        val cacheKey = keyOf(source)
        updateJob = viewModelScope.launch {
            runUpdate(playlist, source, withEpg, firstLoad, cacheKey)
        }
    }

    /** The plain refresh: one repository call, then the rows. */
    private fun launchUpdate(playlist: Boolean, withEpg: Boolean, firstLoad: Boolean): Job {
        val source = store.source.value
        val cacheKey = keyOf(source)
        return viewModelScope.launch {
            try {
                val loaded = repo.update(getApplication(), source, playlist, withEpg)
                // A different source may have been picked while this one downloaded.
                if (keyOf(store.source.value) != cacheKey) return@launch
                channels = loaded.channels
                if (withEpg) epg = loaded.epg
                showLineup(resetWindow = firstLoad)
                refreshLibraryInfo(cacheKey)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A first-load failure replaces the loading screen with the error. Later failures
                // only flash a message and keep the current rows.
                if (firstLoad) _state.update { it.copy(loading = false, error = e.toString()) }
                else flash(e.toString())
            }
        }
    }

    /** Preview the selected channel once the cursor has settled. */
    fun schedulePreview(immediate: Boolean) {
        previewJob?.cancel()
        previewJob = viewModelScope.launch {
            if (!immediate) delay(600)
            val state = _state.value
            // Checked after the delay, since a catch-up, a pause or disabling may have happened
            // while waiting.
            if (!liveActive || state.catchupFrom != null || state.pausedAt != null) return@launch
            playRow(state.selectedRow, fullscreen = false)
        }
    }

    data class Arranged(
        val rows: List<GuideRow>,
        val groups: List<String>,
        val provider: List<Pair<String, Int>>,
    )

    /** Sort, filter, and renumber against the original channel lineup. */
    fun arrange(lineup: LiveLineup): Arranged {
        val liveView = store.livePrefs.value
        val prefs = store.categoryPrefs.value[CategoryKind.LIVE] ?: CategoryPrefs()
        val liveCategories = lineup.rows.groupingBy { it.channel.categoryName }.eachCount()
        /**
         * Groups keep the prefs' order, minus those with no live channels. Hidden groups still
         * count here so the provider list can show them.
         */
        val groups = prefs.arrange(lineup.categories).filter { (liveCategories[it] ?: 0) > 0 }
        // A precomputed position map keeps each arrangement comparison constant
        // time instead of repeatedly scanning the provider's category list.
        val priority = groups.withIndex().associate { (index, group) -> group to index }
        val rows = lineup.rows.filterNot { it.channel.categoryName in prefs.hidden }
        /**
         * Rows in groups missing from the priority map sort after every known group.
         */
        val byLineup = compareBy<GuideRow> { priority[it.channel.categoryName] ?: Int.MAX_VALUE }
        val arranged = when (liveView.sort) {
            // Within a group, by channel number when the source has meaningful
            // numbers, otherwise by name.
            LiveSort.CATEGORY ->
                if (lineup.sortWithinByNumber) rows.sortedWith(byLineup.thenBy { it.channel.number }.thenBy { it.channel.name })
                else rows.sortedWith(byLineup.thenBy { it.channel.name })
            LiveSort.NUMBER ->
                rows.sortedWith(compareBy<GuideRow>({ it.channel.number }, { it.channel.name }))
            LiveSort.NAME ->
                rows.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.channel.name })
        }
        /**
         * With sequential numbers, channels are renumbered 1, 2, 3… in display order, replacing
         * the source numbers.
         */
        val numbered = if (!liveView.sequentialNumbers) arranged else {
            var number = 0
            arranged.map { row ->
                number += 1
                GuideRow(row.channel.copy(number = number), row.programs)
            }
        }
        val visibleGroups = groups.filterNot { it in prefs.hidden }
        val provider = groups.map { it to (liveCategories[it] ?: 0) }
        return Arranged(numbered, visibleGroups, provider)
    }

    fun moveVertical(delta: Int) {
        var req: Instant? = null
        _state.update { state ->
            if (state.rows.isEmpty()) return@update state
            // The index is clamped, so moving up from the top row or down from the bottom row
            // leaves the state unchanged and returns early.
            val index = (state.selectedRow + delta).coerceIn(state.rows.indices)
            if (index == state.selectedRow) return@update state
            state.rows[index].also {
                // Keep the cursor at the same moment when a past or future
                // programme is selected; otherwise land on what airs now.
                val selected = state.selected
                // Past and future selections keep their time, clamped to the window start, so
                // scrolling rows holds the column. An airing or missing selection follows now.
                val selectedTime = if (selected == null || selected.isAiring(state.now)) {
                    state.now
                } else {
                    maxOf(selected.start, state.windowStart)
                }
                req = selectedTime
            }.let { newRow ->
                state.copy(
                    selectedRow = index, selectedProgram = newRow.indexAt(req!!),
                )
            }
        }
        schedulePreview(immediate = false)
    }

    /** Move across programmes. Returns false at a guide edge so it can move focus. */
    fun moveHorizontal(delta: Int): Boolean {
        var moved = false
        _state.update { state ->
            moved = false
            val row = state.rows.getOrNull(state.selectedRow) ?: return@update state
            val index = state.selectedProgram + delta
            val program = row.programs.getOrNull(index)
                ?: return@update state.also { moved = false }
            // Without catch-up the cursor cannot move left of the current half hour. With catch-up
            // the limit is the half hour after the earliest archived start (or the first programme
            // start, if that comes later), capped at the current half hour.
            val minimum = if (row.channel.catchup == null) floor30(state.now) else {
                val start = row.channel.catchup.earliest(state.now)
                    .let { earliest -> row.programs.firstOrNull()?.start?.takeIf { !earliest.isAfter(it) } ?: earliest }
                floor30(start).plus(Duration.ofMinutes(30))
                    .let { if (it.isAfter(floor30(state.now))) floor30(state.now) else it }
            }
            val timeline = program.end.isAfter(state.now) || row.channel.catchup != null
            // Ended programmes are only reachable on catch-up channels, and a programme that ends
            // before the minimum is never selectable.
            if (!timeline || !program.end.isAfter(minimum)) return@update state
            moved = true
            val start = when {
                program.start.isBefore(minimum) -> minimum
                else -> program.start
            }
            val duration = Duration.ofMinutes(90)
            val oldStart = state.windowStart
            val oldEnd = oldStart.plus(duration)
            val page = when {
                // Moving left past the window snaps the window to the programme's half hour.
                // Moving right past the 90-minute window shows the half hour before the programme,
                // so some context stays visible. Both are kept at or after the minimum.
                start.isBefore(oldStart) -> maxOf(floor30(start), minimum)
                !start.isBefore(oldEnd) ->
                    maxOf(floor30(start).minus(Duration.ofMinutes(30)), minimum)
                else -> oldStart
            }
            state.copy(selectedProgram = index, windowStart = page)
        }
        return moved
    }

    fun playRow(index: Int, fullscreen: Boolean) {
        val row = _state.value.rows.getOrNull(index) ?: return
        _state.update { it.copy(playingRow = index, catchupFrom = null, pausedAt = null) }
        store.prefs.edit().putString("last_channel", row.channel.id).apply()
        if (fullscreen) playback.play(0L, row.channel.streamUrl, true) else playback.retune(0, row.channel.streamUrl)
    }

    fun prepareFullscreen() {
        previewJob?.cancel()
        val s = _state.value
        // Fullscreen playback restarts the live stream when catch-up or a pause was active;
        // otherwise it retunes the preview player.
        playRow(s.selectedRow, fullscreen = s.catchupFrom != null || s.pausedAt != null)
    }

    fun togglePause() {
        val s = _state.value
        val player = playback.player
        when {
            s.catchupFrom != null -> player.playWhenReady = !player.playWhenReady

            s.pausedAt != null -> watchFrom(s.pausedAt)

            // Pausing a live catch-up channel records the moment, so resuming replays from there
            // through watchFrom.
            _state.value.playingChannel?.catchup != null -> {
                player.setPlayWhenReady(false)
                _state.update { it.copy(pausedAt = Instant.now()) }
            }

            else -> player.playWhenReady = !player.playWhenReady
        }
    }

    val isPaused: Boolean
        get() {
            val s = _state.value
            return s.pausedAt != null || !playback.player.playWhenReady
        }

    fun behindLiveMs(): Long {
        val now = Instant.now()
        val a = _state.value
        val pausedAt = a.pausedAt
        val watching = pausedAt ?: a.catchupFrom?.plusMillis(playback.player.currentPosition)
            ?: now
        // The lag is never negative. During catch-up it is counted from the catch-up start plus
        // the player position.
        return (now.toEpochMilli() - watching.toEpochMilli()).coerceAtLeast(0)
    }

    fun goLive() {
        val s = _state.value
        if (s.catchupFrom != null || s.pausedAt != null) {
            playRow(s.playingRow.takeIf { it >= 0 } ?: 0, fullscreen = true)
        } else if (playback.currentUrl != null) {
            playback.player.play()
        }
    }

    fun watchFrom(time: Instant): Boolean {
        val channel = _state.value.playingChannel ?: return false
        val catchup = channel.catchup ?: return false
        val now = Instant.now()
        // Starts a minute after the earliest archived moment, so a request made right at the edge
        // does not fall outside the window by the time it reaches the server.
        val earliest = catchup.earliest(now).plusSeconds(60)
        val start = if (time.isBefore(earliest)) earliest else time
        // Each catch-up request covers at most three hours, and never reaches past now; the end is
        // kept in catchupChunkEnd.
        val requestedEnd = start.plus(Duration.ofHours(3))
        val transportEnd = if (requestedEnd > now) now else requestedEnd
        val end = CatchupUrls.playableEnd(transportEnd, start, now)
        val url = when (catchup.type) {
            Catchup.Type.XTREAM -> CatchupUrls.XTREAM_LIVE.find(channel.streamUrl)?.let { match ->
                val base = match.groupValues[1]
                val user = match.groupValues[2]
                val password = match.groupValues[3]
                val channelId = match.groupValues[4]
                // Rounds the span up to whole minutes, with a floor of one: 61 seconds gives (61 +
                // 59) / 60 = 2 minutes, and a zero or negative span still asks for 1.
                val minutes = ((Duration.between(start, end).seconds + 59) / 60)
                    .coerceAtLeast(1)
                // An unparseable server zone is treated as UTC rather than failing the request.
                val zone = catchup.serverZone
                    ?.let { runCatching { ZoneId.of(it) }.getOrNull() }
                    ?: ZoneOffset.UTC
                "$base/timeshift/$user/$password/$minutes/" +
                    CatchupUrls.XTREAM_START.format(start.atZone(zone)) + "/$channelId.ts"
            }
            Catchup.Type.DEFAULT -> catchup.source
                ?.let { CatchupUrls.fill(it, start, end, now) }
            Catchup.Type.SHIFT -> channel.streamUrl.let {
                "$it${if ('?' in it) '&' else '?'}utc=${start.epochSecond}&lutc=${now.epochSecond}"
            }
            Catchup.Type.APPEND -> catchup.source
                ?.let { channel.streamUrl + CatchupUrls.fill(it, start, end, now) }
        } ?: return false
        catchupChunkEnd = transportEnd
        _state.update { it.copy(catchupFrom = start, pausedAt = null) }
        store.prefs.edit().putString("last_channel", channel.id).apply()
        playback.play(0L, url, true)
        return true
    }

    fun digit(value: Int, fullscreen: Boolean) {
        // Only the last five typed digits count.
        val buffer = (_state.value.digitBuffer + value).takeLast(5)
        _state.update { it.copy(digitBuffer = buffer) }
        digitJob?.cancel()
        // Short correction window for multi-digit entry, then the grid jumps to the number.
        digitJob = viewModelScope.launch {
            digitTune(fullscreen)
        }
    }

    /** The plain channel-number entry: tunes an exact match only. */
    private suspend fun tuneTypedNumber(fullscreen: Boolean) {
        // Short correction window for multi-digit entry.
        delay(1_400)
        // After 1.4 s of no typing, the buffer tunes the first row with that number; unmatched
        // numbers are ignored, and the buffer is always cleared.
        val number = _state.value.digitBuffer.toIntOrNull()
        val index = if (number == null) -1 else _state.value.rows.indexOfFirst { it.channel.number == number }
        if (index >= 0) playRow(index, fullscreen)
        _state.update { it.copy(digitBuffer = "") }
    }

    /** Step the playing channel, wrapping around at either end of the list. */
    fun zap(delta: Int) {
        val current = _state.value
        if (current.rows.isEmpty()) return
        val from = current.playingRow.takeIf { it >= 0 } ?: current.selectedRow
        // Double modulo keeps the index in range for negative deltas: with 10 rows, from 0 and
        // delta -1, (-1 % 10 + 10) % 10 = 9, so stepping down from the first row wraps to the
        // last.
        val index = ((from + delta) % current.rows.size + current.rows.size) % current.rows.size
        _state.update { state ->
            state.copy(
                selectedRow = index,
                selectedProgram = state.rows[index].indexAt(state.now),
                playingRow = index,
            )
        }
        // A burst of steps restarts the 500 ms timer, so only the last channel is tuned. The
        // highlight moves right away.
        zapJob?.cancel()
        zapJob = viewModelScope.launch {
            delay(500)
            playRow(index, fullscreen = true)
        }
    }

    /** Toggle favorite for the playing ([fullscreen]) or selected channel. */
    fun toggleFavorite(fullscreen: Boolean): Boolean? {
        val s = _state.value
        val row = s.rows.getOrNull(if (fullscreen) s.playingRow else s.selectedRow) ?: return null
        val key = favoriteKey(row.channel)
        val next = !s.favorites.contains(key)
        store.toggleFavorite(key)
        return next
    }

    fun setFilter(filter: ChannelFilter) {
        _state.update { it.copy(filter = filter).refilter(keepSelection = true) }
        schedulePreview(immediate = true)
    }

    fun showAllChannels() = setFilter(ChannelFilter.All)

    /** Refresh only the guide now. */
    fun updateGuideNow() {
        if (store.source.value.isConfigured) runUpdate(playlist = false, withEpg = true, firstLoad = false)
    }

    fun loadLibraryInfo() = refreshLibraryInfo(keyOf(store.source.value))

    /** Stops the preview while another screen is on top. */
    fun stopForBackground() {
        liveActive = false
        previewJob?.cancel()
        playback.stop()
    }

    companion object {
        /**
         * Re-derive the visible rows from [GuideUiState.allRows] and the current
         * filter. With [keepSelection] the selected and playing channels are
         * found again in the new rows; otherwise the cursor returns to the top
         * and no row is marked as playing.
         */
        fun GuideUiState.refilter(
            keepSelection: Boolean,
        ): GuideUiState {
            val filtered = when (val current = filter) {
                ChannelFilter.All -> allRows
                ChannelFilter.Favorites -> allRows.filter { isFavorite(it) }
                is ChannelFilter.Group -> allRows.filter { it.channel.categoryName == current.name }
            }
            if (!keepSelection) {
                return copy(rows = filtered, selectedRow = 0, selectedProgram = 0, playingRow = -1)
            }
            val selectedKey = rows.getOrNull(selectedRow)?.let { favoriteKey(it.channel) }
            val playingKey = rows.getOrNull(playingRow)?.let { favoriteKey(it.channel) }
            // The selection is found by channel key. If it is gone, the first row is selected; if
            // the playing channel is gone, playingRow becomes -1.
            val selected = filtered.indexOfFirst { favoriteKey(it.channel) == selectedKey }.coerceAtLeast(0)
            // The programme is chosen at now, or at the window start when the window lies ahead.
            val time = maxOf(now, windowStart)
            val program = filtered.getOrNull(selected)?.indexAt(time) ?: 0
            val playing = filtered.indexOfFirst { favoriteKey(it.channel) == playingKey }
            return copy(
                rows = filtered,
                selectedRow = selected,
                selectedProgram = program,
                playingRow = playing,
            )
        }
    }
}
