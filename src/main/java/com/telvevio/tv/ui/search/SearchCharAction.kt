package com.telvevio.tv.ui.search

import com.telvevio.tv.ui.vod.VodViewModel

class SearchCharAction(
    private val typed: Char,
    private val vod: VodViewModel,
    private val query: String,
) : Function0<Unit> {
    /**
     * Types the captured character into the current query.
     */
    override fun invoke() {
        searchType(typed, vod, query)
    }
}

/** Appends [c] to the query the search screen shows. */
internal fun searchType(c: Char, vod: VodViewModel, query: String) {
    vod.searchQuery = query + c
}
