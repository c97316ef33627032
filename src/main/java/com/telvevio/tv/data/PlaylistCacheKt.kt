package com.telvevio.tv.data

// Classifies parsed channel entries as VOD or series.
val VOD_EXTENSIONS = listOf(".mp4", ".mkv", ".avi", ".mov", ".m4v", ".wmv", ".flv")
// Matches "S03E07" / "S03 E07" style episode markers in titles.
val EPISODE_REGEX = Regex("""^(.*?)[\s._\-|]*S(\d{1,2})[\s._\-]*E(\d{1,3})\b(.*)$""")
fun Channel.isVodEntry(): Boolean {
    // The query string is cut off first, so "a.mp4?token=x" still matches ".mp4".
    val u = streamUrl.substringBefore('?').lowercase()
    return u.contains("/movie/") || u.contains("/series/") || VOD_EXTENSIONS.any { u.endsWith(it) }
}
fun Channel.isSeriesEntry(): Boolean =
    streamUrl.lowercase().contains("/series/") || EPISODE_REGEX.containsMatchIn(name)
internal fun parseEpisodeName(name: String): EpisodeName? = EPISODE_REGEX.find(name)?.let {
    val (show, season, episode, rest) = it.destructured
    EpisodeName(show.trim(), season.toInt(), episode.toInt(), rest.trim(' ', '-', ':', '|', '.', '_'))
}
