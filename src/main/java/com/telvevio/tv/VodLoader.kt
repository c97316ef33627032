package com.telvevio.tv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.telvevio.tv.data.VodKind

/** Loads the VOD kind of the section being shown. */
class VodLoader(private val vodKind: VodKind?, private val activity: MainActivity) {
    @Composable
    operator fun invoke() {
        // Per-section lazy load: only the VOD kind of the shown section, if any, is loaded.
        LaunchedEffect(vodKind, activity) { vodKind?.let { activity.vod.ensureLoaded(it, false) } }
    }
}
