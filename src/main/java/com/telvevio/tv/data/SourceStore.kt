/*
 * Keeps the app's source settings, watch progress, favorites, live, category and refresh
 * preferences and recent searches in one private SharedPreferences file, and mirrors each group in
 * a StateFlow. Each flow is seeded at construction by reading its keys, and unreadable values fall
 * back to defaults, so collectors see saved state at once. Every mutator writes its keys with
 * apply() and also replaces the matching flow value, so observers update without waiting for the
 * disk write. The companion's get lazily creates one shared store from the application context.
 */
package com.telvevio.tv.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

class SourceStore(context: Context) {

    /**
     * Declared first because every flow initializer below reads it, and Kotlin runs property
     * initializers in textual order.
     */
    internal val prefs: SharedPreferences = context.getSharedPreferences("sable", Context.MODE_PRIVATE)

    internal val _source = MutableStateFlow(readSource())
    val source: StateFlow<Source> = _source.asStateFlow()

    private val _progress = MutableStateFlow(readProgress())
    val progress: StateFlow<Map<String, ResumeEntry>> = _progress.asStateFlow()

    /**
     * The set from getStringSet must not be modified, so toSet copies it before it becomes the
     * flow's value.
     */
    private val _favorites = MutableStateFlow(prefs.getStringSet("favorites", emptySet())!!.toSet())
    val favorites: StateFlow<Set<String>> = _favorites.asStateFlow()

    /**
     * An unknown stored sort name makes valueOf throw, and the sort falls back to CATEGORY;
     * sequential numbering defaults to true.
     */
    private val _livePrefs = MutableStateFlow(
        LivePrefs(
            sort = runCatching { LiveSort.valueOf(prefs.getString("live_sort", LiveSort.CATEGORY.name)!!) }
                .getOrDefault(LiveSort.CATEGORY),
            sequentialNumbers = prefs.getBoolean("live_sequential", true),
        )
    )
    val livePrefs: StateFlow<LivePrefs> = _livePrefs.asStateFlow()

    /**
     * Holds an entry for every CategoryKind, so a lookup by any kind finds a value;
     * saveCategoryPrefs replaces one entry at a time.
     */
    internal val _categoryPrefs =
        MutableStateFlow(CategoryKind.entries.associateWith { loadCategoryPrefs(it) })
    val categoryPrefs: StateFlow<Map<CategoryKind, CategoryPrefs>> = _categoryPrefs.asStateFlow()

    /**
     * With nothing saved, the playlist refreshes every 24 hours and the EPG every 12, and the EPG
     * also refreshes with the playlist.
     */
    private val _refreshPrefs = MutableStateFlow(
        RefreshPrefs(
            prefs.getInt("refresh_playlist_hours", 24),
            prefs.getInt("refresh_epg_hours", 12),
            prefs.getBoolean("refresh_epg_with_playlist", true),
        )
    )
    val refreshPrefs: StateFlow<RefreshPrefs> = _refreshPrefs.asStateFlow()

    private val _recentSearches = MutableStateFlow(readRecentSearches())
    val recentSearches: StateFlow<List<String>> = _recentSearches.asStateFlow()

    /**
     * Reads a JSON object such as {"order":["News"]}, which gives order [News] and nothing hidden;
     * missing arrays count as empty, and a missing, blank or malformed value yields the default
     * prefs as a whole.
     */
    private fun loadCategoryPrefs(kind: CategoryKind): CategoryPrefs {
        val raw = prefs.getString("cat_${kind.name}", null)
        if (raw.isNullOrBlank()) return CategoryPrefs()
        return runCatching {
            val o = JSONObject(raw)
            val order = o.optJSONArray("order") ?: JSONArray()
            val hidden = o.optJSONArray("hidden") ?: JSONArray()
            CategoryPrefs(
                order = (0 until order.length()).map { order.getString(it) },
                hidden = (0 until hidden.length()).map { hidden.getString(it) }.toSet(),
            )
        }.getOrDefault(CategoryPrefs())
    }

    /**
     * A malformed stored array yields an empty list rather than part of one.
     */
    private fun readRecentSearches(): List<String> =
        runCatching {
            val o = org.json.JSONArray(prefs.getString("recent_searches", "[]"))
            (0 until o.length()).map { o.getString(it) }
        }.getOrDefault(emptyList())

    /**
     * A missing or unrecognized type gives M3U, and missing strings become empty; saveSource calls
     * this again to refresh the flow.
     */
    fun readSource(): Source = Source(
        type = runCatching { SourceType.valueOf(prefs.getString("type", SourceType.M3U.name)!!) }
            .getOrDefault(SourceType.M3U),
        playlistUrl = prefs.getString("playlist", "") ?: "",
        epgUrl = prefs.getString("epg", "") ?: "",
        server = prefs.getString("server", "") ?: "",
        username = prefs.getString("username", "") ?: "",
        password = prefs.getString("password", "") ?: "",
    )

    /**
     * Each entry needs key, title, url, pos, dur and at, so one bad entry empties the whole map;
     * absent optional fields come back null, and with duplicate keys the last entry wins.
     */
    private fun readProgress(): Map<String, ResumeEntry> = runCatching {
        val o = JSONArray(prefs.getString("progress", "[]"))
        (0 until o.length()).map { i ->
            val e = o.getJSONObject(i)
            ResumeEntry(
                key = e.getString("key"),
                title = e.getString("title"),
                subtitle = e.optString("subtitle").takeIf { it.isNotEmpty() },
                posterUrl = e.optString("poster").takeIf { it.isNotEmpty() },
                backdropUrl = e.optString("backdrop").takeIf { it.isNotEmpty() },
                streamUrl = e.getString("url"),
                positionMs = e.getLong("pos"),
                durationMs = e.getLong("dur"),
                updatedAt = e.getLong("at"),
                seriesKey = e.optString("series").takeIf { it.isNotEmpty() },
            )
        }.associateBy { it.key }
    }.getOrDefault(emptyMap())

    fun toggleFavorite(key: String) {
        val set = _favorites.value.toMutableSet()
        // add returns false when the key is already present, which turns the call into a removal.
        if (!set.add(key)) set.remove(key)
        _favorites.value = set
        prefs.edit().putStringSet("favorites", set).apply()
    }

    /** URLs, server and username are saved trimmed; the password exactly as typed. */
    fun saveSource(src: Source) {
        prefs.edit().putString("type", src.type.name)
            .putString("playlist", src.playlistUrl.trim())
            .putString("epg", src.epgUrl.trim())
            .putString("server", src.server.trim())
            .putString("username", src.username.trim())
            .putString("password", src.password).apply()
        // apply() updates the in-memory preferences at once, so this re-read sees the trimmed
        // values and the flow matches what was stored.
        _source.value = readSource()
    }

    fun saveLivePrefs(p: LivePrefs) {
        prefs.edit().putString("live_sort", p.sort.name).putBoolean("live_sequential", p.sequentialNumbers).apply()
        _livePrefs.value = p
    }

    fun saveRefreshPrefs(p: RefreshPrefs) {
        prefs.edit().putInt("refresh_playlist_hours", p.playlistHours).putInt("refresh_epg_hours", p.epgHours)
            .putBoolean("refresh_epg_with_playlist", p.epgWithPlaylist).apply()
        _refreshPrefs.value = p
    }

    fun saveCategoryPrefs(kind: CategoryKind, p: CategoryPrefs) {
        // Writes the same JSON shape that loadCategoryPrefs reads, with the hidden set stored as
        // an array.
        prefs.edit().putString("cat_${kind.name}", JSONObject().put("order", JSONArray(p.order)).put("hidden", JSONArray(p.hidden.toList())).toString()).apply()
        // Adding the pair yields a new map in which only this kind's entry is replaced, so the
        // flow emits a fresh value.
        _categoryPrefs.value = _categoryPrefs.value + (kind to p)
    }

    /**
     * Replaces all stored progress; JSONObject.put with a null value leaves the field out, and
     * readProgress turns that back into null.
     */
    fun setProgress(map: Map<String, ResumeEntry>) {
        val arr = JSONArray()
        map.values.forEach { r ->
            arr.put(JSONObject().put("key", r.key).put("title", r.title).put("subtitle", r.subtitle)
                .put("poster", r.posterUrl).put("backdrop", r.backdropUrl).put("url", r.streamUrl)
                .put("pos", r.positionMs).put("dur", r.durationMs).put("at", r.updatedAt).put("series", r.seriesKey))
        }
        // Only the values are written, so after a reload entries are keyed by their own key field.
        prefs.edit().putString("progress", arr.toString()).apply()
        _progress.value = map
    }

    /** Puts [query] first, without repeats, keeping the ten latest; a blank query is ignored. */
    fun rememberSearch(query: String) {
        val q = query.trim()
        if (q.isEmpty()) return
        // With recent [b, A], remembering " a " gives q "a", drops "A" without regard to case, and
        // leaves [a, b].
        val list = (listOf(q) + _recentSearches.value.filterNot { it.equals(q, ignoreCase = true) }).take(10)
        prefs.edit().putString("recent_searches", JSONArray(list).toString()).apply()
        _recentSearches.value = list
    }

    fun clearRecentSearches() {
        // With the key removed, readRecentSearches falls back to its "[]" default.
        prefs.edit().remove("recent_searches").apply()
        _recentSearches.value = emptyList()
    }

    companion object {
        @Volatile
        @JvmField
        var instance: SourceStore? = null

        fun get(context: Context): SourceStore = instance ?: synchronized(this) {
            instance ?: SourceStore(context.applicationContext).also { instance = it }
        }
    }
}
