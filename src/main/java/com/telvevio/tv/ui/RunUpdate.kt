/*
 * Fetches channels and then the guide from repo, saving each to disk on the IO dispatcher before
 * assigning it to the view model's channels or epg. Progress goes to _update. A guide failure only
 * flashes a message. A channel failure becomes a full error state if no list was loaded before.
 */
package com.telvevio.tv.ui

import com.telvevio.tv.data.Source
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * Refresh driver: reloads the channel list when [playlist] is set or none is
 * loaded yet, then the guide when [guide] is set. The library info is
 * refreshed on every way out.
 */
internal suspend fun GuideViewModel.runUpdate(
    playlist: Boolean, source: Source, guide: Boolean, firstLoad: Boolean, key: String,
) {
    // Each progress report replaces _update with a status that is not marked failed.
    val status = GuideViewModel.SyncProgress { text, fraction -> _update.update { UpdateStatus(text, fraction, false) } }
    try {
        if (playlist || channels == null) {
            val live = repo.fetchChannels(source, status)
            withContext(Dispatchers.IO) { writeLiveCache(key, live) }
            channels = live
            // If a guide fetch follows, the lineup is shown after it, except on first load.
            if (!guide || firstLoad) showLineup(firstLoad)
        }
        if (guide) {
            val ch = channels ?: run { // no working playlist → nothing to build a grid from
                refreshLibraryInfo(key)
                return
            }
            val fresh = try {
                repo.fetchEpg(source, status, ch)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                // The old guide is kept, and the lineup below still refreshes.
                flash("Couldn't update the guide")
                null
            }
            if (fresh != null) {
                _update.value = UpdateStatus("Saving guide", null, false)
                withContext(Dispatchers.IO) { saveEpg(key, fresh) }
                epg = fresh
            }
            showLineup(false)
        }
        // A status already marked failed stays visible.
        if (_update.value?.failed != true) _update.value = null
    } catch (e: CancellationException) {
        refreshLibraryInfo(key)
        throw e
    } catch (e: Exception) {
        if (channels == null) {
            _update.value = null
            val msg = e.message ?: e.javaClass.simpleName
            _state.update { it.copy(false, "Couldn't load channels: $msg") }
        } else {
            flash("Couldn't update the playlist")
        }
    } catch (e: Throwable) {
        refreshLibraryInfo(key)
        throw e
    }
    refreshLibraryInfo(key)
}
