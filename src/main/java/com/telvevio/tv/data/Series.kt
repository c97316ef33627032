package com.telvevio.tv.data

/**
 * Serie a nivel de catálogo (poster + título + metadata) con sus episodios
 * una vez cargados los detalles.
 */
data class Series(
    val id: String,
    override val title: String,
    override val posterUrl: String?,
    override val backdropUrl: String? = null,
    override val plot: String? = null,
    override val year: String? = null,
    override val rating: Double? = null,
    override val genre: String? = null,
    override val category: String,
    val cast: String? = null,
    val director: String? = null,
    override val addedAt: Long? = null,
    val remoteId: String? = null,
    val episodes: List<Episode> = emptyList(),
    val detailsLoaded: Boolean = false,
) : VodItem {
    /**
     * The "s:" prefix keeps series keys distinct from other catalogue items sharing the same id.
     */
    override val key: String get() = "s:$id"

    /**
     * Season numbers come only from loaded episodes, so this is empty until details are loaded;
     * duplicates collapse and order is ascending.
     */
    val seasons: List<Int> get() = episodes.map { it.season }.distinct().sorted()
}
