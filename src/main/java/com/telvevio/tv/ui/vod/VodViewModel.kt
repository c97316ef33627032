/*
 * Backs the movie and series screens: it loads each catalog section on demand, fetches per-item
 * details, and builds the play requests handed to the shared playback manager. All screen data
 * lives in one immutable VodUiState held in a StateFlow and replaced through copy-based updates.
 * Progress, favorites, recent searches and category preferences come from the source store's
 * flows, and writes go back through the store so they return on those same flows. A change of
 * source clears the catalogs, the details and the in-flight detail jobs, so the next screen access
 * reloads from the new source.
 */
package com.telvevio.tv.ui.vod

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.telvevio.tv.data.Channel
import com.telvevio.tv.data.Episode
import com.telvevio.tv.data.Movie
import com.telvevio.tv.data.ResumeEntry
import com.telvevio.tv.data.Series
import com.telvevio.tv.data.SourceStore
import com.telvevio.tv.data.VodItem
import com.telvevio.tv.data.VodKind
import com.telvevio.tv.data.VodRepository
import com.telvevio.tv.playback.PlaybackManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class VodViewModel(app: Application) : AndroidViewModel(app) {

    private val repo = VodRepository()
    internal val store = SourceStore.get(app)
    val playback = PlaybackManager.get(app)

    private val _state = MutableStateFlow(
        VodUiState(
            movies = SectionState(),
            series = SectionState(),
            details = emptyMap(),
            progress = emptyMap(),
            favorites = emptySet(),
            recentSearches = emptyList(),
            categoryPrefs = emptyMap(),
        ),
    )
    val state: StateFlow<VodUiState> = _state.asStateFlow()

    /**
     * One detail-fetch job per item key, used to skip a second fetch while one is running and to
     * cancel all of them on reset.
     */
    private val detailJobs = HashMap<String, Job>()

    /**
     * Per-kind pair of ints kept only in memory; reset clears it along with the catalogs.
     */
    val focusMemory = HashMap<VodKind, Pair<Int, Int>>()

    init {
        // Troca de fonte (ignorando o valor inicial): descarta tudo e recarrega sob demanda.
        viewModelScope.launch {
            // The flag lives inside this coroutine, so only the first collected source skips the
            // reset and every later one triggers it.
            var first = true
            store.source.collect {
                if (!first) {
                    reset()
                }
                first = false
            }
        }
        // Espelha os dados persistidos da fonte no estado.
        viewModelScope.launch {
            store.progress.collect { map -> _state.update { it.copy(progress = map) } }
        }
        viewModelScope.launch {
            store.favorites.collect { set -> _state.update { it.copy(favorites = set) } }
        }
        viewModelScope.launch {
            store.recentSearches.collect { list -> _state.update { it.copy(recentSearches = list) } }
        }
        viewModelScope.launch {
            store.categoryPrefs.collect { map -> _state.update { it.copy(categoryPrefs = map) } }
        }
    }

    /**
     * Thin wrapper over the atomic StateFlow update, used by the detail fetch.
     */
    private fun update(transform: (VodUiState) -> VodUiState) {
        _state.update(transform)
    }

    // ---------- listas ----------

    fun ensureLoaded(kind: VodKind, force: Boolean = false) {
        val current = _state.value.section(kind)
        // A section that is loading or already loaded is left alone unless forced, so repeated
        // screen visits don't refetch.
        if (!force && (current.loading || current.loaded)) return
        setSection(kind) { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            // The source is captured before the fetch so the check after it can tell whether the
            // source changed meanwhile.
            val source = store.source.value
            val result = runCatching {
                // Reads the source at run time; if it changes mid-load, reset clears the sections,
                // and this result is dropped, so the next load fetches the new source's catalog.
                repo.load(source, kind)
            }
            if (store.source.value != source) return@launch
            result.onSuccess { catalog ->
                setSection(kind) { it.copy(loading = false, loaded = true, catalog = catalog) }
            }.onFailure { e ->
                setSection(kind) {
                    // A failure still marks the section loaded, so ensureLoaded won't refetch on
                    // its own and only retry (force) loads again.
                    it.copy(loading = false, loaded = true, catalog = null, error = e.message ?: "Erro ao carregar")
                }
            }
        }
    }

    fun retry(kind: VodKind) = ensureLoaded(kind, force = true)

    private fun setSection(kind: VodKind, f: (SectionState) -> SectionState) {
        // Any kind other than MOVIE is written into the series section.
        _state.update { s -> if (kind == VodKind.MOVIE) s.copy(movies = f(s.movies)) else s.copy(series = f(s.series)) }
    }

    fun reset() {
        // Cancelling in-flight detail jobs keeps their results from landing in the emptied details
        // map.
        detailJobs.values.forEach { it.cancel() }
        detailJobs.clear()
        focusMemory.clear()
        _state.update { it.copy(movies = SectionState(), series = SectionState(), details = emptyMap()) }
    }

    // ---------- detalhes ----------

    fun ensureDetails(item: VodItem) {
        val key = item.key
        // Cached details take priority over the list item, so an already-fetched item returns
        // before any job starts.
        val current = _state.value.details[key] ?: item
        val loaded = when (current) {
            is Movie -> current.detailsLoaded
            is Series -> current.detailsLoaded
        }
        if (loaded) return
        if (detailJobs[key]?.isActive == true) return
        detailJobs[key] = viewModelScope.launch {
            val source = store.source.value
            val fresh = runCatching {
                when (item) {
                    is Movie -> repo.movieDetails(item, source)
                    is Series -> repo.seriesDetails(item, source)
                }
            }.getOrNull()
            // A failed fetch yields null and leaves the map untouched, so a later call for the
            // same item tries again.
            if (fresh != null) update { it.copy(details = it.details + (key to fresh)) }
        }
    }

    // ---------- progresso rápido ----------

    fun saveProgress(r: PlayRequest) {
        val pos = playback.player.currentPosition
        val dur = playback.player.duration
        // Without a positive duration nothing is saved and the stored map is unchanged.
        if (dur <= 0) return
        val entry = ResumeEntry(
            key = r.key, title = r.title, subtitle = r.subtitle,
            posterUrl = r.posterUrl, backdropUrl = r.backdropUrl,
            streamUrl = r.url, positionMs = pos, durationMs = dur,
            updatedAt = System.currentTimeMillis(),
            seriesKey = r.seriesKey,
        )
        val map = store.progress.value.toMutableMap()
        val finished = dur > 0 && pos > dur * 0.95
        // Worked example: with dur 1,000,000 ms, pos 960,000 exceeds 950,000 and counts as
        // finished, so the entry is removed; pos 20,000 is under 30 s and also removed; pos
        // 400,000 is stored.
        if (finished || pos < 30_000) map.remove(r.key) else map[r.key] = entry
        // Episódio em andamento: a série fica só com esta entrada.
        if (!finished && pos >= 30_000 && r.seriesKey != null) {
            val iterator = map.iterator()
            while (iterator.hasNext()) {
                val e = iterator.next().value
                if (e.seriesKey == entry.seriesKey && e.key != entry.key) iterator.remove()
            }
        }
        // Only the 40 most recently updated entries are kept, re-keyed by their item key.
        store.setProgress(map.values.sortedByDescending { it.updatedAt }.take(40).associateBy { it.key })
    }

    // ---------- ações ----------

    /** Returns true when [item] was added. */
    fun toggleFavorite(item: VodItem): Boolean {
        // Membership is read before toggling, because the toggle changes it.
        val added = item.key !in store.favorites.value
        store.toggleFavorite(item.key)
        return added
    }

    fun primeResume(r: PlayRequest) {
        // Stores the request so progress saving can later use what is on screen.
        resumeRequest = r
    }

    /** The request on screen in the player, kept for progress saving. */
    var resumeRequest: PlayRequest? = null
        private set

    fun play(r: PlayRequest) = playback.play(r.startMs, r.url, true)

    /** The next episode of [r]'s series, or null at the end of its up-next list. */
    fun nextAfter(r: PlayRequest): PlayRequest? {
        // Each call consumes one entry: with upNext [e2, e3] the result plays e2 from 0 and
        // carries upNext [e3]; an empty list gives null.
        val ep = r.upNext.firstOrNull() ?: return null
        return r.copy(
            key = ep.key, subtitle = "${ep.label}  ·  ${ep.title}", url = ep.streamUrl, startMs = 0L,
            backdropUrl = ep.stillUrl ?: r.backdropUrl, upNext = r.upNext.drop(1),
        )
    }

    /** Pedido do episódio, com até 30 episódios seguintes da série. */
    fun episodeRequest(series: Series, ep: Episode, resume: Boolean): PlayRequest {
        // Takes the episodes after ep in series order, at most 30; if ep's id is not in the list,
        // the result is empty.
        val next = series.episodes.dropWhile { it.id != ep.id }.drop(1).take(30)
        // Resuming reads the saved position under the episode key; with no entry it starts at 0.
        val pos = if (resume) _state.value.progress[ep.key]?.positionMs ?: 0L else 0L
        return episodeRequestFor(series, ep, pos).copy(
            upNext = next,
        )
    }

    fun movieRequest(movie: Movie, resume: Boolean): PlayRequest {
        // The "m:" key here matches the key the request carries, so the saved progress of this
        // movie is found on resume.
        val pos = if (resume) _state.value.progress["m:${movie.id}"]?.positionMs ?: 0L else 0L
        return PlayRequest(
            key = "m:${movie.id}",
            title = movie.title,
            subtitle = listOfNotNull(movie.year, movie.genre).joinToString("  ·  ").ifEmpty { null },
            url = movie.streamUrl,
            startMs = pos,
            posterUrl = movie.posterUrl, backdropUrl = movie.backdropUrl,
        )
    }

    // ---------- busca ----------

    var searchQuery by mutableStateOf("")

    fun rememberSearch() {
        // Saves whatever searchQuery currently holds, so it must be set before calling.
        store.rememberSearch(searchQuery)
    }

    fun clearRecentSearches() = store.clearRecentSearches()

    /** A channel picked from the search results keeps the query that found it. */
    fun recordTypedChannel(channel: Channel) = rememberSearch()

    /**
     * seriesKey is set here so that saveProgress can drop older entries of the same series.
     */
    private fun episodeRequestFor(series: Series, ep: Episode, posMs: Long) = PlayRequest(
        key = ep.key,
        title = series.title,
        subtitle = "${ep.label}  ·  ${ep.title}",
        url = ep.streamUrl,
        startMs = posMs,
        posterUrl = series.posterUrl,
        backdropUrl = ep.stillUrl ?: series.backdropUrl,
        seriesKey = series.key,
    )

    companion object {
        /**
         * Categorias do catálogo na ordem declarada (seguidas das que só
         * aparecem nos itens), mantendo só as que têm algum item.
         */
        fun providerCategories(kind: VodKind, s: VodUiState): List<String> {
            // Worked example: declared [A, B] and item categories [B, C] give [A, B, B, C],
            // distinct [A, B, C], filtered to [B, C] since A has no item.
            val catalog = s.section(kind).catalog ?: return emptyList()
            val live = catalog.items.mapTo(hashSetOf(), VodItem::category)
            return (catalog.categories + catalog.items.map(VodItem::category))
                .distinct()
                .filter { it in live }
        }

        /** Itens exibíveis: categorias ocultas ficam fora de cena. */
        fun visibleItems(kind: VodKind, s: VodUiState): List<VodItem> {
            val items = s.section(kind).catalog?.items ?: return emptyList()
            val hidden = s.prefs(kind).hidden
            // With nothing hidden the catalog list itself is returned without filtering.
            if (hidden.isEmpty()) return items
            return items.filter { it.category !in hidden }
        }
    }
}
