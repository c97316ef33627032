package com.telvevio.tv.ui.vod

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.asImageBitmap
import coil3.BitmapImage
import coil3.SingletonImageLoader
import coil3.request.ImageRequest
import coil3.request.SuccessResult
import coil3.size.Dimension
import coil3.size.Size
import kotlinx.coroutines.delay

/**
 * Loads the backdrop for [url] into [shown].
 *
 * - Clears the backdrop if [url] is null and returns immediately if [url] is already showing.
 * - Waits 120ms before loading.
 * - On success, draws the image into a [Bitmap], reusing the decoded bitmap when its size and
 *   config already fit.
 * - Non-success results leave the current backdrop in place.
 */
internal suspend fun loadBackdrop(
    url: String?,
    context: Context,
    fromPoster: Boolean,
    shown: MutableState<Shown?>,
) {
    // A null url clears the backdrop at once, with no delay.
    if (url == null) {
        shown.value = null
        return
    }
    // Re-requesting the url already on screen does nothing, so repeated calls do not reload or
    // flicker.
    if (shown.value?.url == url) return
    // Small debounce before starting the load.
    delay(120)
    // If the coroutine is cancelled during the wait above, no request is ever made.
    val loader = SingletonImageLoader.get(context)
    val request = ImageRequest.Builder(context).apply {
        data(url)
        // Decode at a fixed 1280×720.
        size(Size(Dimension(1280), Dimension(720)))
    }.build()
    // Only a SuccessResult with an image replaces the backdrop. Errors leave the previous one
    // showing.
    when (val result = loader.execute(request)) {
        is SuccessResult -> result.image?.let { image ->
            val w = image.width
            val h = image.height
            // Non-bitmap images have no config of their own and are rasterized as ARGB_8888.
            val cfg = (image as? BitmapImage)?.bitmap?.config ?: Bitmap.Config.ARGB_8888
            val drawable: Bitmap = (image as? BitmapImage)?.bitmap
                ?.takeIf { it.width == w && it.height == h && it.config == cfg }
                ?: run {
                    // Draws the image into a new bitmap of its reported size, e.g. 1280×720.
                    val bmp = Bitmap.createBitmap(w, h, cfg)
                    val canvas = Canvas(bmp)
                    image.draw(canvas)
                    bmp
                }
            val imageBitmap = drawable.asImageBitmap()
            // Stores the url together with the image so the same-url check above can match it on
            // the next call.
            shown.value = Shown(url, imageBitmap, fromPoster)
        }
        // Any other result keeps whatever is currently showing.
        else -> Unit
    }
}
