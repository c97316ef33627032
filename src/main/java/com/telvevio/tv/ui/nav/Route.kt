package com.telvevio.tv.ui.nav

import com.telvevio.tv.data.CategoryKind
import com.telvevio.tv.data.Movie
import com.telvevio.tv.data.Series
import com.telvevio.tv.ui.vod.PlayRequest

/** Rotas de navegação internas. */
sealed interface Route {
    /** Tela raiz por seção. */
    data class Home(val section: Section) : Route
    /**
     * Routes without a payload are singletons, so equality between instances is structural.
     */
    data object Settings : Route
    data object Sources : Route
    /** Reprodutor ao vivo. */
    data object LivePlayer : Route
    data object Premium : Route
    /** Detalhe do filme. */
    data class MovieDetail(val movie: Movie) : Route
    data class SeriesDetail(val series: Series) : Route
    data class VodPlayer(val request: PlayRequest) : Route
    /** Editor de categorias. */
    data class ManageCategories(val kind: CategoryKind) : Route
}
