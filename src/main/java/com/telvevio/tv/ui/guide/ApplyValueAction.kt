/*
 * Bundles several one-argument callbacks into one function object, and classId picks the branch.
 * Each branch casts the incoming value, the target and the extra to the types it expects, then
 * applies the value. Branch 0 sets a guide filter and closes the groups panel. Branches 1 and 2
 * save category preferences or a source into the store's prefs and refresh its state. Branch 3
 * emits season buttons into a lazy list. Any other id publishes download progress. If the passed
 * objects don't match the types for the chosen id, the cast throws a ClassCastException.
 */
package com.telvevio.tv.ui.guide

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.MutableState
import com.telvevio.tv.ui.components.SableButton
import com.telvevio.tv.MainActivity
import com.telvevio.tv.data.CategoryKind
import com.telvevio.tv.data.CategoryPrefs
import com.telvevio.tv.data.Series
import com.telvevio.tv.data.Source
import com.telvevio.tv.data.SourceStore
import com.telvevio.tv.ui.ChannelFilter
import com.telvevio.tv.ui.GuideViewModel
import com.telvevio.tv.ui.nav.Section
import com.telvevio.tv.update.UpdateInfo
import com.telvevio.tv.update.UpdateState
import com.telvevio.tv.update.UpdateViewModel
import org.json.JSONArray
import org.json.JSONObject

class ApplyValueAction(
    private val target: Any?,
    private val classId: Int,
    private val extra: Any?,
) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = when (classId) {
        0 -> {
            val filter = value as ChannelFilter
            val vm = target as GuideViewModel
            vm.setFilter(filter)
            val groupsOpen = extra as MutableState<Boolean>
            groupsOpen.value = false
            Unit
        }
        1 -> {
            val prefs = value as CategoryPrefs
            val store = target as SourceStore
            val kind = extra as CategoryKind
            // Stores the prefs as JSON under "cat_" plus the kind's name, with an order array and
            // a hidden array. Hidden is turned into a list first so JSONArray receives a
            // collection.
            store.prefs.edit().putString("cat_${kind.name}", JSONObject().put("order", JSONArray(prefs.order)).put("hidden", JSONArray(prefs.hidden.toList())).toString()).apply()
            // Adding a pair to the map replaces only this kind's entry and keeps the prefs of
            // other kinds. Assigning a new map object lets collectors observe the change.
            store._categoryPrefs.value = store._categoryPrefs.value + (kind to prefs)
            Unit
        }
        2 -> {
            val src = value as Source
            val store = target as SourceStore
            val activity = extra as MainActivity
            // This comparison must happen before saving, because after the store is re-read the
            // current source reflects what was just written.
            val sameSource = src == store.source.value
            store.prefs.edit().putString("type", src.type.name)
                .putString("playlist", src.playlistUrl.trim())
                .putString("epg", src.epgUrl.trim())
                .putString("server", src.server.trim())
                .putString("username", src.username.trim())
                .putString("password", src.password).apply()
            // The source is re-read from prefs instead of assigning src, so the state matches what
            // was stored, including the trimmed fields.
            store._source.value = store.readSource()
            // The playlist refresh and the VOD reset are requested here only when the submitted
            // source equals the previous one.
            if (sameSource) { activity.guide.updatePlaylistNow(); activity.vod.reset() }
            activity.nav.switchSection(Section.Live)
            Unit
        }
        3 -> {
            val lazyListScope = value as LazyListScope
            val series = target as Series
            val activeSeason = extra as MutableState<Int?>
            val seasons = series.seasons
            // Each season value is also its item key, so the season values in the list must be
            // distinct.
            lazyListScope.itemsIndexed(seasons, key = { _, season -> season }) { _, season ->
                SableButton(
                    "Season $season",
                    { activeSeason.value = season },
                )
            }
            Unit
        }
        else -> {
            val progress = value as Float
            val model = target as UpdateViewModel
            val info = extra as UpdateInfo
            // Each progress call replaces the state with a new Downloading that carries the same
            // info and the latest progress.
            model._state.value = UpdateState.Downloading(info, progress)
            Unit
        }
    }
}
