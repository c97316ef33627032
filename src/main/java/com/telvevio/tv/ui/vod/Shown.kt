package com.telvevio.tv.ui.vod

import androidx.compose.ui.graphics.ImageBitmap

/** The backdrop currently on screen. [fromPoster] means [bitmap] is a poster
 *  stretched across the whole screen, so it is blurred and dimmed before it's
 *  shown. */
internal data class Shown(
    val url: String,
    val bitmap: ImageBitmap,
    val fromPoster: Boolean,
)
