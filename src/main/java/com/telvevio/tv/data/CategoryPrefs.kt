package com.telvevio.tv.data

/** Which category list a [CategoryPrefs] applies to. */
enum class CategoryKind { LIVE, MOVIES, SERIES }

/** Category curation: order and hidden groups. */
data class CategoryPrefs(
    /** Custom category order. Categories not listed follow in their given order. */
    val order: List<String> = emptyList(),
    /** Categories the user chose not to browse. */
    val hidden: Set<String> = emptySet(),
) {
    /**
     * [all] reordered for display: the user's chosen [order] first, then the rest in their
     * original order.
     */
    fun arrange(all: List<String>): List<String> {
        // With all = [A, B, C] and order = [C, X], the result is [C, A, B].
        val seen = all.toSet()
        val ordered = order.filter { it in seen }
        // ordered keeps the user's sequence; names in order but absent from all are dropped, so
        // stale entries never appear.
        val rest = all.filter { it !in ordered.toSet() }
        return ordered + rest
    }
}
