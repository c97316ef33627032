package com.telvevio.tv.data

data class Source(
    val type: SourceType,
    /** Usar cuando el tipo es [SourceType.M3U]. */
    val playlistUrl: String,
    /** URL de la guía EPG. */
    val epgUrl: String,
    /** Usar cuando el tipo es [SourceType.XTREAM]. URL base del servidor. */
    val server: String,
    val username: String,
    val password: String,
) {
    /**
     * Only the fields of the selected type are checked; the EPG URL never affects whether a source
     * counts as configured.
     */
    val isConfigured: Boolean
        get() = when (type) {
            SourceType.M3U -> playlistUrl.isNotBlank()
            SourceType.XTREAM -> server.isNotBlank() && username.isNotBlank() && password.isNotBlank()
        }
}
