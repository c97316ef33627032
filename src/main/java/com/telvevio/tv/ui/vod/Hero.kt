/*
 * Hero pieces for the VOD screens. HeroText cross-fades the focused item's text, and toHero maps a
 * movie or series into the HeroData it shows. Backdrop loads the full-screen image and shades it,
 * and EmptyState offers the other sections and Settings when a section has nothing. Only movies
 * supply a runtime; a series gets null there.
 */
package com.telvevio.tv.ui.vod

import androidx.compose.animation.Crossfade
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvevio.tv.data.Movie
import com.telvevio.tv.data.VodItem
import com.telvevio.tv.ui.components.SableButton
import com.telvevio.tv.ui.nav.Section
import com.telvevio.tv.ui.theme.Sable

/** The hero's text for [data], cross-faded when the focused item changes. */
@Composable
internal fun HeroText(data: HeroData, modifier: Modifier = Modifier, titleSize: Int, plotLines: Int) {
    // HeroTextContent is rebuilt only when titleSize or plotLines change. Crossfade animates
    // whenever data changes.
    val content = remember(titleSize, plotLines) { HeroTextContent(titleSize, plotLines) }
    Crossfade(data, modifier, label = "hero") { content(it) }
}

/** The hero for a movie or series: its category above the title, then year, rating, runtime, genre and plot. */
internal fun VodItem.toHero(): HeroData = HeroData(
    key = key,
    eyebrow = category,
    title = title,
    backdropUrl = backdropUrl,
    posterUrl = posterUrl,
    year = year,
    rating = rating,
    runtime = formatRuntime((this as? Movie)?.durationMin),
    genre = genre,
    plot = plot,
)

/** Full-screen backdrop: [backdropUrl], or [posterUrl] blurred when there is none, shaded towards the text. */
@Composable
internal fun Backdrop(backdropUrl: String?, posterUrl: String?, modifier: Modifier) {
    val context = LocalContext.current
    // remember has no keys, so this state outlives URL changes and keeps what loadBackdrop last
    // wrote until it writes again.
    val shown = remember { mutableStateOf<Shown?>(null) }
    // Falls back to the poster and passes backdropUrl == null as the flag for that case. Changing
    // either URL restarts the effect, which cancels the previous load.
    LaunchedEffect(backdropUrl, posterUrl) { loadBackdrop(backdropUrl ?: posterUrl, context, backdropUrl == null, shown) }
    Box(modifier) {
        MovieBackdrop(shown.value)
        // Left to right the shade goes from full Bg through 60% to clear. The vertical gradient
        // then fades into Bg towards the bottom.
        Box(Modifier.fillMaxSize().background(Brush.horizontalGradient(listOf(Sable.Bg, Sable.Bg.copy(alpha = 0.6f), Color.Transparent))))
        Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color.Transparent, Sable.Bg))))
    }
}

/** An empty section: where else to go, and Settings to change the playlist. */
@Composable
fun EmptyState(others: List<Section>, onSwitch: (Section) -> Unit, onSettings: () -> Unit) {
    Column(Modifier.padding(start = 56.dp, top = 24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Nothing here in this playlist.", color = Sable.TextSecondary, fontSize = 15.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // One button per given section in list order, with Settings always last.
            others.forEach { section -> SableButton(section.name, { onSwitch(section) }) }
            SableButton("Settings", onSettings)
        }
    }
}
