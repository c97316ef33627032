package com.telvevio.tv.data

/**
 * Entrada de "Seguir viendo". Para un episodio, [seriesKey] identifica su serie.
 */
data class ResumeEntry(
    val key: String,
    val title: String,
    val subtitle: String?,
    val posterUrl: String?,
    val backdropUrl: String?,
    val streamUrl: String,
    val positionMs: Long,
    val durationMs: Long,
    /** Marca de tiempo de la última actualización. */
    val updatedAt: Long,
    /** Clave de la serie si es un episodio; null en otro caso. */
    val seriesKey: String?,
) {
    /** Progreso entre 0f y 1f. */
    val progress: Float
        get() = if (durationMs <= 0) 0f else (positionMs.toFloat() / durationMs).coerceIn(0f, 1f)
}
