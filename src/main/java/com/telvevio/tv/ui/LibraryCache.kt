package com.telvevio.tv.ui

import android.content.Context
import android.content.SharedPreferences
import com.telvevio.tv.data.GuideRepository
import com.telvevio.tv.data.GuideRow
import com.telvevio.tv.data.LiveChannels
import com.telvevio.tv.data.LiveLineup
import com.telvevio.tv.data.Program
import com.telvevio.tv.data.Source
import com.telvevio.tv.data.SourceStore
import com.telvevio.tv.data.appContext
import java.io.DataOutputStream
import java.io.File
import java.io.OutputStream
import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.zip.GZIPOutputStream
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Keys and save times of the saved library copy (`key`, `playlist_at`, `epg_key`, `epg_at`). */
internal val prefs: SharedPreferences
    get() = appContext.getSharedPreferences("library", Context.MODE_PRIVATE)

/** Identifies a source, so a saved copy is only used for the source it was made from. */
internal fun keyOf(source: Source): String = with(source) {
    // Fields are joined with newlines so they cannot run together. Changing any field, the
    // password included, gives a new key, so the old saved copy stops matching.
    listOf(type.name, playlistUrl, epgUrl, server, username, password).joinToString("\n").hashCode().toString(16)
}

/**
 * 0 means no saved playlist for this source: either none was saved, or the stored key belongs to
 * another source.
 */
internal fun playlistUpdatedAt(key: String): Long =
    if (prefs.getString("key", null) == key) prefs.getLong("playlist_at", 0L) else 0L

/**
 * The guide has its own key, so a playlist saved for a source does not imply a guide for it.
 */
internal fun epgUpdatedAt(key: String): Long =
    if (prefs.getString("epg_key", null) == key) prefs.getLong("epg_at", 0L) else 0L

/** Writes [file] through a temporary file, so a failed write leaves the old one in place. */
internal fun writeAtomically(file: File, write: (OutputStream) -> Unit) {
    // The temporary file sits beside the target so the rename stays within one directory. A
    // leftover .tmp is overwritten.
    val tmp = File(file.parentFile, file.name + ".tmp")
    // If write throws, the exception propagates, the target is untouched and the .tmp is left
    // behind.
    tmp.outputStream().use(write)
    // If the rename fails, the target is deleted and the rename tried once more. Between the two
    // steps the target is missing.
    if (!tmp.renameTo(file)) {
        file.delete()
        tmp.renameTo(file)
    }
}

/** The saved guide: the layout [readSavedCache] reads. */
internal object EpgSnapshot {
    fun write(epg: Map<String, List<Program>>, out: OutputStream) {
        // use closes the whole stream chain, the caller's stream included. The two leading ints
        // come first, and readSavedCache reads fields in exactly this order.
        DataOutputStream(GZIPOutputStream(out).buffered(64 * 1024)).use { o ->
            o.writeInt(1396853829)
            o.writeInt(1)
            o.writeInt(epg.size)
            for ((id, programs) in epg) {
                // writeUTF throws UTFDataFormatException for strings over 65535 encoded bytes.
                o.writeUTF(id)
                o.writeInt(programs.size)
                for (p in programs) {
                    o.writeUTF(p.title)
                    // A presence flag comes before each optional string, so the reader knows
                    // whether a string follows.
                    o.writeBoolean(p.description != null); p.description?.let(o::writeUTF)
                    o.writeBoolean(p.category != null); p.category?.let(o::writeUTF)
                    // Times are stored in whole epoch seconds; any fraction of a second is
                    // dropped.
                    o.writeLong(p.start.epochSecond)
                    o.writeLong(p.end.epochSecond)
                }
            }
        }
    }
}

/**
 * Guide rows for [live] at [at]: each channel's programmes from its guide window on, with the
 * gaps (and a channel without guide data) filled by "No information" placeholders.
 */
fun GuideRepository.build(live: LiveChannels, epg: Map<String, List<Program>>, at: Instant): LiveLineup {
    // For example, at 10:47 the window runs from 08:00 to 16:47.
    val from = at.truncatedTo(ChronoUnit.HOURS).minus(Duration.ofHours(2L))
    val until = at.plus(Duration.ofHours(6L))
    val rows = live.channels.mapTo(ArrayList()) { channel ->
        val cursor = Ref.ObjectRef<Instant>().apply { element = fromFor(channel, from, at) }
        val out = ArrayList<Program>()
        for (program in epg[channel.id].orEmpty()) {
            // Programmes already behind the cursor are skipped. This keeps rows from overlapping
            // when the guide has repeats.
            if (!program.end.isAfter(cursor.element)) continue
            // Fills the gap before this programme. Nothing is added when it starts at or before
            // the cursor.
            fillGaps(cursor, out, channel.id, program.start)
            out += program
            // Moves the cursor to the end of this programme so the next gap is measured from
            // there.
            cursor.element = program.end
        }
        // Pads after the last programme up to until. A channel with no guide data becomes
        // placeholders only.
        fillGaps(cursor, out, channel.id, until)
        GuideRow(channel, out)
    }
    return LiveLineup(rows, live.categories, live.sortWithinByNumber)
}

/** A channel list and its guide, loaded together. */
internal class Library(val channels: LiveChannels, val epg: Map<String, List<Program>>)

/** The saved copy for the chosen source, or null when there is none. */
internal suspend fun GuideRepository.loadCached(context: Context): Library? = withContext(Dispatchers.IO) {
    /**
     * Uses the currently selected source. The result is null when nothing is saved under its key.
     */
    readSavedCache(keyOf(SourceStore.get(context).source.value))?.let { Library(it.first, it.second) }
}

/** Fetches and saves the channel list (or takes the saved one) and, with [withEpg], the guide. */
internal suspend fun GuideRepository.update(context: Context, source: Source, playlist: Boolean, withEpg: Boolean): Library {
    val key = keyOf(source)
    // Progress is ignored here, since no UI follows this update.
    val none = GuideViewModel.SyncProgress { _, _ -> }
    // Read on the IO dispatcher because it touches the file system.
    val saved = withContext(Dispatchers.IO) { readSavedCache(key) }
    // The saved list is used unless playlist forces a fetch or nothing is saved. A fetched list is
    // saved before use.
    val live = saved?.first?.takeUnless { playlist }
        ?: fetchChannels(source, none).also { withContext(Dispatchers.IO) { writeLiveCache(key, it) } }
    // A null guide is neither saved nor fatal. It becomes an empty map, and every row is then
    // padded with placeholders.
    val epg = if (withEpg) fetchEpg(source, none, live)?.also { withContext(Dispatchers.IO) { saveEpg(key, it) } } else null
    return Library(live, epg.orEmpty())
}
