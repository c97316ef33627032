package com.telvevio.tv.ui.vod

import com.telvevio.tv.data.CategoryKind
import com.telvevio.tv.data.CategoryPrefs
import com.telvevio.tv.data.ResumeEntry
import com.telvevio.tv.data.VodItem
import com.telvevio.tv.data.VodKind

/** Movies and series sections plus the store's progress, favorites, searches and category prefs. */
data class VodUiState(
    val movies: SectionState,
    val series: SectionState,
    /** Items with their details loaded, by key. */
    val details: Map<String, VodItem>,
    val progress: Map<String, ResumeEntry>,
    val favorites: Set<String>,
    val recentSearches: List<String>,
    val categoryPrefs: Map<CategoryKind, CategoryPrefs>,
) {
    /**
     * Every kind other than MOVIE resolves to the series section.
     */
    fun section(kind: VodKind): SectionState = if (kind == VodKind.MOVIE) movies else series

    /**
     * Prefs are keyed by CategoryKind, so the VodKind is mapped across; a kind with nothing stored
     * gets a default CategoryPrefs().
     */
    fun prefs(kind: VodKind): CategoryPrefs =
        categoryPrefs[if (kind == VodKind.MOVIE) CategoryKind.MOVIES else CategoryKind.SERIES] ?: CategoryPrefs()

    /** The detailed copy of [item] once loaded, else [item]. */
    fun resolve(item: VodItem): VodItem = details[item.key] ?: item
}
