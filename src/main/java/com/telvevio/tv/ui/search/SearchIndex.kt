package com.telvevio.tv.ui.search

/** Índice normalizado uma vez por conjunto de itens (evita re-normalizar a cada tecla). */
class SearchIndex<T>(val items: List<T>, name: (T) -> String) {
    /**
     * Aligned by position with items; rank uses the same index i in both lists.
     */
    val normalized: List<String> = items.map { SearchEngine.normalize(name(it)) }
}
