package com.telvevio.tv.data

/** Ajustes de mantenimiento: cada cuánto se refrescan catálogo y guía. */
data class RefreshPrefs(
    /** Horas entre refrescos del catálogo. 0 = solo manual. */
    val playlistHours: Int,
    /** Horas entre refrescos de la guía. 0 = solo manual. */
    val epgHours: Int,
    /** Si al refrescar el catálogo se arrastra también la guía. */
    val epgWithPlaylist: Boolean,
) {
    /**
     * A value of 0 in either list means refresh only manually, never on a timer.
     */
    companion object {
        /** Opciones mostradas en los pickers. 0 = solo manual. */
        val PLAYLIST_CHOICES = listOf(6, 12, 24, 48, 0)
        /**
         * The guide offers a shorter four-hour interval than the catalogue, whose minimum is six.
         */
        val EPG_CHOICES = listOf(4, 6, 12, 24, 0)
    }
}
