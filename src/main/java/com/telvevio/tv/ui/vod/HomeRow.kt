package com.telvevio.tv.ui.vod

/** One Home carousel: [entries] at the resume position, or [items] as posters. */
internal sealed interface HomeRow {
    val title: String
    val id: String

    data class Resume(
        override val title: String = "Continue Watching",
        val entries: List<ContinueEntry>,
    ) : HomeRow {
        /**
         * Fixed id, so there is at most one resume row, and it stays distinct from poster row ids.
         */
        override val id = "resume"
    }

    data class Posters(
        override val title: String,
        val items: List<MediaItem>,
        override val id: String,
    ) : HomeRow
}
