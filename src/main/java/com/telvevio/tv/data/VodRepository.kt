/*
 * Builds movie and series catalogs from the user's source and fills in per-title details, with all
 * work run on Dispatchers.IO. For Xtream sources, `load` fetches a category map and a row list
 * through `client(source)`, then maps each JSON row to a `Movie` or `Series` using the private
 * field helpers at the bottom. For M3U sources, it reads cached playlist channels and splits them
 * into movies and series, grouping series episodes by show and group. `movieDetails` and
 * `seriesDetails` query Xtream info endpoints only for items not yet marked `detailsLoaded`, and
 * always return a copy with that flag set, so repeated calls skip the network.
 */
package com.telvevio.tv.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * VOD orchestrator: loads Movies / Series from the user's selected [Source],
 * either Xtream Codes (movie/series API) or an M3U playlist.
 *
 * Each call to [load] returns a complete list for the requested [VodKind]
 * (used for poster grids + search). M3U series carry their episode list inline; the
 * on-demand `*Details` functions fetch extra metadata and episodes for Xtream items.
 */
class VodRepository {

    /** Produce the `Movie` / `Series` catalog for one kind from the user's active source. */
    suspend fun load(source: Source, kind: VodKind): Catalog = withContext(Dispatchers.IO) {
        // Xtream is checked before M3U. Any unconfigured source, or any other source type, yields
        // an empty catalog rather than an error.
        when {
            source.type == SourceType.XTREAM && source.isConfigured -> {
                val api = client(source)
                if (kind == VodKind.MOVIE) {
                    // Categories are fetched first so each row's `category_id` can be resolved to
                    // a name through `cats[c]`. Ids missing from the map fall back to "Movies".
                    val cats = api.categories("get_vod_categories")
                    val streams = api.list("get_vod_streams")
                    val movies = streams.mapNotNull { it ->
                        val id = str("stream_id", it) ?: return@mapNotNull null
                        val name = str("name", it) ?: return@mapNotNull null
                        // For example, "Heat (1995)" gives the title "Heat" and `yearFromName`
                        // "1995". The API's year or releasedate field, when present, takes
                        // priority over the name.
                        val (title, yearFromName) = splitYear(name)
                        // Missing or blank container extension falls back to mp4.
                        val ext = str("container_extension", it)?.takeUnless { e -> e.isBlank() } ?: "mp4"
                        // `remoteId` repeats `id` so `movieDetails` can later query
                        // `get_vod_info`. The stream URL puts the credentials in the path, e.g. id
                        // 42 with extension mkv becomes base/movie/user/pass/42.mkv.
                        Movie(
                            id = id,
                            title = title,
                            posterUrl = firstUrl("stream_icon", it),
                            rating = rating10(it),
                            year = yearOf(it, "year", "releasedate") ?: yearFromName,
                            category = str("category_id", it)?.let { c -> cats[c] } ?: "Movies",
                            addedAt = str("added", it)?.toLongOrNull(),
                            remoteId = id,
                            streamUrl = "${api.base}/movie/${api.user}/${api.pass}/$id.$ext",
                        )
                    }
                    // The category list is every category the API returned, including ones with no
                    // movies, in the map's iteration order.
                    Catalog(movies, cats.values.toList())
                } else {
                    val cats = api.categories("get_series_categories")
                    val rows = api.list("get_series")
                    // Series rows carry no episodes here; `seriesDetails` fetches them later
                    // through `remoteId`.
                    val series = rows.mapNotNull { it ->
                        val sid = str("series_id", it) ?: return@mapNotNull null
                        val name = str("name", it) ?: return@mapNotNull null
                        val (title, yearFromName) = splitYear(name)
                        Series(
                            id = sid,
                            title = title,
                            posterUrl = firstUrl("cover", it),
                            backdropUrl = firstUrl("backdrop_path", it),
                            plot = str("plot", it),
                            year = yearOf(it, "releaseDate", "release_date", "year") ?: yearFromName,
                            rating = rating10(it),
                            genre = str("genre", it),
                            category = str("category_id", it)?.let { c -> cats[c] } ?: "Series",
                            cast = str("cast", it),
                            director = str("director", it),
                            addedAt = str("last_modified", it)?.toLongOrNull(),
                            remoteId = sid,
                        )
                    }
                    Catalog(series, cats.values.toList())
                }
            }
            // The M3U path ignores Xtream credentials and reads only the playlist URL.
            source.type == SourceType.M3U && source.isConfigured -> loadM3u(source.playlistUrl, kind)
            else -> Catalog(emptyList(), emptyList())
        }
    }

    // ------------------------------------------------------------------
    // M3U-backed catalog
    // ------------------------------------------------------------------

    private suspend fun loadM3u(playlistUrl: String, kind: VodKind): Catalog {
        // Only channels accepted by `isVodEntry` are kept. Movies are those rejected by
        // `isSeriesEntry` and series those accepted, so each VOD entry lands in exactly one kind.
        val channels = PlaylistCache.get(playlistUrl, false) {}.channels.filter { it.isVodEntry() }
        return if (kind == VodKind.MOVIE) {
            val movies = channels
                .filterNot { it.isSeriesEntry() }
                .map { ch ->
                    val (title, y) = splitYear(ch.name)
                    // The id is the stream URL's hash code as text, so identical URLs share an id.
                    // `detailsLoaded` is true because there is nothing further to fetch for
                    // playlist items.
                    Movie(
                        id = ch.streamUrl.hashCode().toString(),
                        title = title,
                        posterUrl = ch.logoUrl,
                        category = ch.group ?: "Movies",
                        streamUrl = ch.streamUrl,
                        detailsLoaded = true,
                        year = y,
                    )
                }
            // Categories are derived from the movies themselves, deduplicated in first-seen order.
            Catalog(movies, movies.map { it.category }.distinct())
        } else {
            // Episodes are grouped by (show title, category); unparsable names count as S1E1.
            val grouped = LinkedHashMap<Pair<String, String>, MutableList<Pair<Channel, EpisodeName>>>()
            // `LinkedHashMap` keeps shows in the order their first episode appears in the
            // playlist.
            channels.filter { it.isSeriesEntry() }.forEach { ch ->
                val ep = parseEpisodeName(ch.name) ?: EpisodeName(ch.name, 1, 1, "")
                // The same show name under two different groups produces two separate `Series`.
                val key = ep.show to (ch.group ?: "Series")
                grouped.getOrPut(key) { mutableListOf() }.add(ch to ep)
            }
            val series = grouped.map { (key, eps) ->
                val (showName, category) = key
                val (title, y) = splitYear(showName)
                // The series id hashes "category|show", matching the grouping key, so both parts
                // distinguish series.
                Series(
                    id = "${category}|$showName".hashCode().toString(),
                    title = title,
                    posterUrl = eps.firstNotNullOfOrNull { it.first.logoUrl },
                    category = category,
                    year = y,
                    detailsLoaded = true,
                    episodes = eps.map { (ch, ep) ->
                        val season = ep.season
                        val episode = ep.episode
                        // Episodes are sorted by season, then number. Because `sortedWith` is
                        // stable, duplicate season/number pairs keep playlist order.
                        Episode(
                            id = ch.streamUrl.hashCode().toString(),
                            season = season,
                            number = episode,
                            title = ep.rest.ifEmpty { "Episode $episode" },
                            plot = null,
                            stillUrl = ch.logoUrl,
                            durationMin = null,
                            streamUrl = ch.streamUrl,
                        )
                    }.sortedWith(compareBy({ it.season }, { it.number })),
                )
            }
            // Series categories are deduplicated in the order the series were grouped.
            Catalog(series, series.map { it.category }.distinct())
        }
    }

    // ------------------------------------------------------------------
    // Detail enrichment (Xtream only — M3U items arrive fully loaded)
    // ------------------------------------------------------------------

    suspend fun movieDetails(movie: Movie, source: Source): Movie = withContext(Dispatchers.IO) {
        val vodId = movie.remoteId
        // Already-loaded items, and items without a remote id, return immediately with no network
        // call.
        if (movie.detailsLoaded || vodId == null) return@withContext movie.copy(detailsLoaded = true)
        // Non-Xtream sources are marked loaded without fetching anything.
        if (source.type != SourceType.XTREAM) return@withContext movie.copy(detailsLoaded = true)

        val api = client(source)
        // The response text is parsed with `JSONObject(String)`, which throws `JSONException` if
        // the body is not a JSON object, and that exception propagates to the caller.
        val root = JSONObject(api.api("get_vod_info", "vod_id" to vodId))
        // A missing "info" object becomes an empty one, so every lookup yields null and the merge
        // below keeps the movie's existing values.
        val info = root.optJSONObject("info") ?: JSONObject()

        // Precedence differs per field. Fetched plot, genre, backdrop and duration win over
        // existing values, while the existing poster, rating and year win over fetched ones. Cast
        // and director are replaced outright, even when the fetched value is null.
        movie.copy(
            detailsLoaded = true,
            plot = str("plot", info) ?: str("description", info) ?: movie.plot,
            cast = str("cast", info) ?: str("actors", info),
            director = str("director", info),
            genre = str("genre", info) ?: movie.genre,
            backdropUrl = firstUrl("backdrop_path", info) ?: movie.backdropUrl,
            posterUrl = movie.posterUrl ?: firstUrl("movie_image", info) ?: firstUrl("cover_big", info),
            rating = movie.rating ?: rating10(info),
            durationMin = minutes(info) ?: movie.durationMin,
            year = movie.year ?: yearOf(info, "releasedate", "release_date", "year"),
        )
    }

    suspend fun seriesDetails(series: Series, source: Source): Series = withContext(Dispatchers.IO) {
        val seriesId = series.remoteId
        // Same early exits as `movieDetails`: loaded items, items without an id, and non-Xtream
        // sources get only the flag set.
        if (series.detailsLoaded || seriesId == null) return@withContext series.copy(detailsLoaded = true)
        if (source.type != SourceType.XTREAM) return@withContext series.copy(detailsLoaded = true)

        val api = client(source)
        val root = JSONObject(api.api("get_series_info", "series_id" to seriesId))
        val info = root.optJSONObject("info") ?: JSONObject()

        val episodes = mutableListOf<Episode>()
        // "episodes" maps season keys to arrays of episode objects; keys whose value is not an
        // array are skipped.
        root.optJSONObject("episodes")?.let { eps ->
            eps.keys().forEach { seasonKey ->
                val arr = eps.optJSONArray(seasonKey) ?: return@forEach
                for (i in 0 until arr.length()) {
                    val e = arr.optJSONObject(i) ?: continue
                    val eid = str("id", e) ?: continue
                    val ei = e.optJSONObject("info") ?: JSONObject()
                    // The season comes from the episode's own "season" field, then from the
                    // numeric season key, then defaults to 1.
                    val season = str("season", e)?.toIntOrNull() ?: seasonKey.toIntOrNull() ?: 1
                    // A missing or non-numeric episode number falls back to the 1-based position
                    // in the season array.
                    val episode = str("episode_num", e)?.toIntOrNull() ?: (i + 1)
                    // Strip the "…SxxEyy" lead-in and the show name from the raw episode title.
                    val cleanTitle = str("title", e)
                        ?.replace(EP_PREFIX, "")
                        ?.removePrefix(series.title)
                        ?.trim(' ', '-', ':', '|')
                    // Blank or missing extensions default to mp4, as for movies.
                    val ext = str("container_extension", e)?.takeUnless { it.isBlank() } ?: "mp4"
                    episodes += Episode(
                        id = eid,
                        season = season,
                        number = episode,
                        title = if (cleanTitle.isNullOrBlank()) "Episode $episode" else cleanTitle,
                        plot = str("plot", ei),
                        stillUrl = firstUrl("movie_image", ei),
                        durationMin = minutes(ei),
                        streamUrl = "${api.base}/series/${api.user}/${api.pass}/$eid.$ext",
                    )
                }
            }
        }
        // Episodes are sorted in place because season keys may arrive in any order.
        episodes.sortWith(compareBy({ it.season }, { it.number }))

        // Fetched plot, cast, director, genre and backdrop win over the list values, existing
        // rating and year win, and the episode list is replaced wholesale.
        series.copy(
            detailsLoaded = true,
            plot = str("plot", info) ?: series.plot,
            cast = str("cast", info) ?: series.cast,
            director = str("director", info) ?: series.director,
            genre = str("genre", info) ?: series.genre,
            backdropUrl = firstUrl("backdrop_path", info) ?: series.backdropUrl,
            rating = series.rating ?: rating10(info),
            year = series.year ?: yearOf(info, "releaseDate", "release_date"),
            episodes = episodes,
        )
    }

    /** Splits a trailing "(2018)" / "[2024]" off [name]: (title, year or null). */
    private fun splitYear(name: String): Pair<String, String?> {
        // The regex is anchored at the end, so "Heat (1995) HD" does not match and the name is
        // returned unchanged.
        val match = YEAR_IN_TITLE.find(name) ?: return name to null
        // The match includes the leading whitespace, so for "Heat (1995)" the match starts at
        // index 4 and the title becomes "Heat" with no trailing space.
        return name.substring(0, match.range.first) to match.groupValues[1]
    }

    /** The first four-digit year found under [keys], e.g. "2019" from a releasedate "2019-05-01". */
    private fun yearOf(obj: JSONObject, vararg keys: String): String? =
        keys.firstNotNullOfOrNull { key -> str(key, obj)?.let { Regex("""\d{4}""").find(it)?.value } }

    /** Rating on a 0-10 scale from "rating", else "rating_5based" doubled; null when absent or 0. */
    private fun rating10(obj: JSONObject): Double? =
        str("rating", obj)?.toDoubleOrNull()?.takeIf { it > 0 }
            ?: str("rating_5based", obj)?.toDoubleOrNull()?.takeIf { it > 0 }?.times(2)

    /** Runtime in minutes from "duration_secs", "duration" (HH:MM:SS) or "episode_run_time". */
    private fun minutes(obj: JSONObject): Int? =
        (str("duration_secs", obj)?.toIntOrNull()?.div(60)
            ?: str("duration", obj)?.split(':')?.takeIf { it.size == 3 }
                ?.let { (h, m) -> (h.toIntOrNull() ?: 0) * 60 + (m.toIntOrNull() ?: 0) }
            ?: str("episode_run_time", obj)?.toIntOrNull())?.takeIf { it > 0 }

    /**
     * The regexes are compiled once and shared by every repository instance.
     */
    companion object {
        // Trailing "(2018)" / "[2024]" → year candidate.
        private val YEAR_IN_TITLE = Regex("""\s*[(\[](\d{4})[)\]]\s*$""")
        /**
         * This matches lazily from the start up to the first SxxEyy marker and an optional
         * separator; for example, "Show - S01E02 - Pilot" leaves "Pilot". It is case-sensitive, so
         * a lowercase "s01e02" is left in place.
         */
        private val EP_PREFIX = Regex("""^.*?S\d{1,2}\s*E\d{1,3}\s*[-:|]?\s*""")
    }
}
