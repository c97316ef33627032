package com.telvevio.tv.ui.vod

import androidx.compose.runtime.Composable
import com.telvevio.tv.data.ResumeEntry
import com.telvevio.tv.data.VodItem
import com.telvevio.tv.data.VodKind
import com.telvevio.tv.ui.GuideViewModel
import com.telvevio.tv.ui.TimeFormat
import java.time.Instant

/**
 * Composes either the search screen or the VOD home screen again with the
 * arguments of its previous composition.
 */
private class VodScreenRecomposer(
    private val source: Any,
    private val vm: VodViewModel,
    private val instant: Instant,
    private val format: TimeFormat,
    private val onOpen: (VodItem) -> Unit,
    private val onBack: () -> Unit,
    private val onResume: (ResumeEntry) -> Unit,
    private val onSearch: (VodKind) -> Unit,
    private val isSearch: Boolean
) {
    /**
     * The casts assume source is a GuideViewModel when isSearch is true and a VodKind otherwise; a
     * mismatch throws ClassCastException.
     */
    @Composable
    fun Content() {
        when {
            isSearch -> SearchScreen(
                source as GuideViewModel, vm, instant, format,
                onOpen, onBack, onResume, onSearch)
            else -> VodHomeScreen(
                source as VodKind, vm, instant, format,
                onOpen, onBack, onResume, onSearch)
        }
    }
}
