package com.telvevio.tv.ui.search

import java.text.Normalizer

/** Ranqueamento: nome começa com a busca > prefixo de palavra > contém (todos os tokens). */
object SearchEngine {
    val marks = Regex("\\p{Mn}+")
    val spaces = Regex("\\s+")

    /**
     * Strips accents after NFD decomposition, so "Ação" becomes "acao"; whitespace is collapsed to
     * one space.
     */
    fun normalize(s: String): String =
        Normalizer.normalize(s, Normalizer.Form.NFD)
            .replace(marks, "").lowercase().replace(spaces, " ").trim()

    /** Score menor = melhor. null = não casa (algum token ausente). */
    fun score(name: String, qn: String, tokens: List<String>): Int? {
        // Every token must appear somewhere in the name, in any order, otherwise the item is
        // excluded.
        if (tokens.any { it !in name }) return null
        if (name.startsWith(qn)) return 0
        // Only the first token is checked here, e.g. "sport tv" with tokens ["tv", "sport"] scores
        // 1 via "tv".
        if (name.split(' ').any { it.startsWith(tokens.first()) }) return 1
        return 2
    }

    /**
     * sortedBy is stable, so items with equal scores keep their order from the index.
     */
    fun <T> rank(limit: Int, qn: String, tokens: List<String>, index: SearchIndex<T>): List<T> =
        index.items.indices
            .mapNotNull { i -> score(index.normalized[i], qn, tokens)?.let { it to index.items[i] } }
            .sortedBy { it.first }
            .take(limit)
            .map { it.second }
}
