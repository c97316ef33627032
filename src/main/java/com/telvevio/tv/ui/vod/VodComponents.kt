package com.telvevio.tv.ui.vod

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.draw.blur
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

/** Full-screen backdrop behind the home hero. A poster stretched across the
 *  screen is blurred and drawn at half alpha. */
internal val MovieBackdrop: @Composable (Shown?) -> Unit = { s ->
    if (s != null) {
        // Posters get a 30 dp blur and half alpha so a low-resolution image can fill the screen;
        // other images are drawn sharp at full alpha. A null backdrop draws nothing.
        Image(
            bitmap = s.bitmap,
            contentDescription = null,
            contentScale = ContentScale.Crop,
            alpha = if (s.fromPoster) 0.50f else 1f,
            // Otherwise it's someone's album cover, stretched across the
            // screen, pixel for pixel.
            modifier = Modifier
                .fillMaxSize()
                .then(
                    if (s.fromPoster)
                        Modifier.blur(30.dp, BlurredEdgeTreatment.Rectangle)
                    else Modifier
                ),
            alignment = Alignment.Center,
        )
    }
}
