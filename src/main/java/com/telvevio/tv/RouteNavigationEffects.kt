package com.telvevio.tv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.telvevio.tv.ui.nav.Route
import com.telvevio.tv.ui.nav.Section

/** Per-screen cleanup effects run on each navigation change. */
class RouteNavigationEffects(private val activity: MainActivity, private val top: Route) {
    @Composable
    operator fun invoke() {
        // Guide session policy: stop the Live preview whenever neither Home/Live nor the Live player
        // is on top. Stop VOD playback when the app is at a menu (Home != Live), a movie/series detail,
        // Sources, Settings, Manage Categories or Premium; a player on top keeps it running.
        LaunchedEffect(top, activity) {
            // Home/Live and the Live player are the only routes that keep the guide session
            // running; every other route, detail screens included, stops it.
            if (!(top is Route.Home && top.section == Section.Live) && top !is Route.LivePlayer) {
                activity.guide.stopForBackground()
            }
            // LivePlayer, VodPlayer and Home/Live are absent from this list, so VOD playback is
            // left alone while either player or the Live section is on top.
            if ((top is Route.Home && top.section != Section.Live) ||
                top is Route.MovieDetail || top is Route.SeriesDetail || top is Route.Sources ||
                top is Route.Settings || top is Route.ManageCategories || top is Route.Premium
            ) activity.vod.playback.stop()
        }
    }
}
