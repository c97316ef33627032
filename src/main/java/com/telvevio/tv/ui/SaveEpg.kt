package com.telvevio.tv.ui

import com.telvevio.tv.data.dir
import com.telvevio.tv.data.Program
import java.io.File

/** Write the guide snapshot atomically and record its key and the save time. */
internal suspend fun saveEpg(key: String, newEpg: Map<String, List<Program>>) {
    writeAtomically(File(dir, "epg.bin.gz")) { EpgSnapshot.write(newEpg, it) }
    // The key and time are stored only after the file write returns, so a failed write leaves the
    // previous key pointing at the previous snapshot.
    prefs.edit().putString("epg_key", key).putLong("epg_at", System.currentTimeMillis()).apply()
}
