package com.telvevio.tv.ui.vod

import com.telvevio.tv.data.ResumeEntry
import com.telvevio.tv.data.VodItem
import com.telvevio.tv.data.VodKind

/** One Home carousel: [entries] at the resume position, or [items] as posters. */
internal sealed interface HomeRow {
    val title: String
    val id: String

    data class Resume(
        override val title: String = "Continue Watching",
        val entries: List<ResumeEntry>,
    ) : HomeRow {
        /**
         * Fixed id, so there is at most one resume row, and it stays distinct from poster row ids.
         */
        override val id = "resume"
    }

    data class Posters(
        override val title: String,
        val items: List<VodItem>,
        override val id: String,
    ) : HomeRow
}

/**
 * Continue watching for this kind (newest first), the watchlist, then one row per category in the
 * user's order; hidden categories stay out.
 */
internal fun homeRows(kind: VodKind, s: VodUiState): List<HomeRow> {
    val resume = s.progress.values.filter { (it.seriesKey != null) == (kind == VodKind.SERIES) }
        .sortedByDescending { it.updatedAt }
    val items = VodViewModel.visibleItems(kind, s)
    val watchlist = items.filter { it.key in s.favorites }
    val byCategory = items.groupBy { it.category }
    return listOfNotNull(
        HomeRow.Resume(entries = resume).takeIf { resume.isNotEmpty() },
        HomeRow.Posters("My Watchlist", watchlist, "watchlist").takeIf { watchlist.isNotEmpty() },
    ) + s.prefs(kind).arrange(VodViewModel.providerCategories(kind, s)).mapNotNull { c ->
        byCategory[c]?.let { HomeRow.Posters(c, it, "cat:$c") }
    }
}
