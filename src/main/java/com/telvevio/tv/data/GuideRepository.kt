package com.telvevio.tv.data

import android.content.Context
import android.content.ContextWrapper
import com.telvevio.tv.ui.GuideViewModel
import java.io.File
import java.net.URLEncoder
import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class GuideRepository(context: Context) {
  private val appContext: Context = context.applicationContext

  /**
   * Loads the live channel list for [source]: an M3U playlist through [PlaylistCache]
   * (VOD entries dropped), or the Xtream player API after checking the login.
   * Runs on [Dispatchers.IO].
   */
  suspend fun fetchChannels(source: Source, progress: GuideViewModel.SyncProgress): LiveChannels {
    return withContext(Dispatchers.IO) {
      when (source.type) {
        SourceType.M3U -> {
          progress.report("Updating channels", 0f)
          val result = PlaylistCache.get(source.playlistUrl, true) { progress.report("Updating channels", it) }
          progress.report("Updating channels", null)
          val channels = result.channels
            .filterNot { it.isVodEntry() }
            .mapIndexed { index, channel -> channel.copy(order = index) }
          LiveChannels(channels, channels.map { it.categoryName }.distinct(), result.epgUrlHint, false)
        }
        SourceType.XTREAM -> {
          progress.report("Updating channels", null)
          val client = client(source)
          val root = JSONObject(client.api(null))
          val userInfo = root.optJSONObject("user_info")
          if (userInfo == null || userInfo.optString("auth") != "1") {
            throw IllegalStateException("Login failed. Check the server, username and password.")
          }
          val status = userInfo.optString("status")
          // An empty status is accepted; any other value than Active fails.
          if (status.isNotEmpty() && !status.equals("Active", ignoreCase = true)) {
            throw IllegalStateException("Account status: $status")
          }
          // Set before the channels are built, since each catch-up channel copies serverZone when
          // it is created.
          client.serverZone = root.optJSONObject("server_info")?.let { str("timezone", it) }

          // Prefer a container the account allows: ts, then m3u8, otherwise keep the current one.
          val formats = userInfo.optJSONArray("allowed_output_formats")
          // This must run before the channel list is built, because every stream URL takes its
          // extension from liveExt.
          if (formats != null && formats.length() > 0) {
            val allowed = (0 until formats.length()).map { formats.optString(it).lowercase(Locale.ROOT) }
            client.liveExt = when {
              "ts" in allowed -> "ts"
              "m3u8" in allowed -> "m3u8"
              else -> client.liveExt
            }
          }

          val categories = client.categories("get_live_categories")
          val channels = client.list("get_live_streams").mapIndexedNotNull { index, stream ->
            val streamId = str("stream_id", stream) ?: return@mapIndexedNotNull null
            val number = index + 1
            Channel(
              str("epg_channel_id", stream) ?: "x-$streamId",
              str("num", stream)?.toIntOrNull() ?: number,
              str("name", stream) ?: "Channel $number",
              firstUrl("stream_icon", stream),
              str("category_id", stream)?.let { categories[it] },
              "${client.base}/live/${client.user}/${client.pass}/$streamId.${client.liveExt}",
              index,
              if (str("tv_archive", stream) == "1") {
                // Archive length in days; missing or non-positive values fall back to one day.
                Catchup(
                  Catchup.Type.XTREAM,
                  str("tv_archive_duration", stream)?.toIntOrNull()?.takeIf { it > 0 } ?: 1,
                  serverZone = client.serverZone
                )
              } else {
                null
              }
            )
          }
          val epgUrl = "${client.base}/xmltv.php?username=" + URLEncoder.encode(client.user, "UTF-8") +
            "&password=" + URLEncoder.encode(client.pass, "UTF-8")
          LiveChannels(channels, categories.values.toList(), epgUrl, true)
        }
      }
    }
  }

  /**
   * Downloads the XMLTV guide (the source's guide URL, or the hint from the channel list)
   * into a temporary file and parses programmes from two hours before now up to 50 hours
   * ahead, reaching further back for catch-up channels. Returns null when there is no guide URL.
   */
  suspend fun fetchEpg(source: Source, progress: GuideViewModel.SyncProgress, live: LiveChannels): Map<String, List<Program>>? {
    return withContext(Dispatchers.IO) {
      // A blank source guide URL falls back to the hint, and a missing hint counts as no guide.
      val epgUrl = source.epgUrl.ifBlank { live.epgUrlHint ?: "" }
      if (epgUrl.isBlank()) {
        return@withContext null
      }
      val now = Instant.now()
      // Example: at 14:35 the window opens at 12:00, on the hour two hours back.
      val from = now.truncatedTo(ChronoUnit.HOURS).minus(Duration.ofHours(2L))
      val to = now.plus(Duration.ofHours(50L))
      val file = File(dir, "epg.tmp")
      // Drops any file left by an earlier run so the download starts empty; the finally block
      // removes it even when download or parsing fails.
      file.delete()
      try {
        progress.report("Updating guide", 0f)
        download(epgUrl, file) { progress.report("Updating guide", it) }
        progress.report("Reading guide", 0f)
        openWithProgress(file) { progress.report("Reading guide", it) }.use { input ->
          XmltvParser.parse(input, windowStarts(live.channels, from, now), to)
        }
      } finally {
        file.delete()
      }
    }
  }

  /** Earliest programme start to keep per channel id. */
  private fun windowStarts(channels: List<Channel>, from: Instant, now: Instant): HashMap<String, Instant> {
    val starts = HashMap<String, Instant>()
    for (channel in channels) {
      val start = fromFor(channel, from, now)
      val existing = starts[channel.id]
      // With duplicate channel ids, the earliest start wins, so one catch-up channel widens the
      // window for every channel sharing its id.
      if (existing != null && !start.isBefore(existing)) {
        continue
      }
      starts[channel.id] = start
    }
    return starts
  }

  /** Catch-up channels keep guide data for their archive length, capped at three days. */
  fun fromFor(channel: Channel, from: Instant, now: Instant): Instant {
    val catchup = channel.catchup ?: return from
    // Example: now 14:35 with a 7-day archive is capped to 3 days, giving 14:00 three days
    // earlier; an archive of 0 days ends up at from.
    val days = if (catchup.days > 3) 3 else catchup.days
    val start = now.truncatedTo(ChronoUnit.HOURS).minus(Duration.ofDays(days.toLong()))
    return if (start.isBefore(from)) start else from
  }

  companion object {
    operator fun get(context: ContextWrapper): SourceStore {
      // Double-checked creation: the second null check inside the lock keeps two threads from each
      // creating a store.
      return SourceStore.instance ?: synchronized(this) {
        SourceStore.instance ?: SourceStore(context.applicationContext).also {
          SourceStore.instance = it
        }
      }
    }
  }
}
