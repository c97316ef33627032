/*
 * Edits the VOD view model's search query: kind 0 appends a space, and any other kind drops the
 * last character, leaving an empty query empty.
 */
package com.telvevio.tv.ui.search

import com.telvevio.tv.ui.vod.VodViewModel

class SearchQueryAction(
    private val vod: VodViewModel,
    private val query: String,
    private val kind: Int,
) : Function0<Unit> {
    override fun invoke() {
        when (kind) {
            0 -> searchType(' ', vod, query)
            else -> vod.searchQuery = query.dropLast(1)
        }
    }
}
