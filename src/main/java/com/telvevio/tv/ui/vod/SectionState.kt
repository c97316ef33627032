package com.telvevio.tv.ui.vod

import com.telvevio.tv.data.Catalog

/** Per-section load state. */
data class SectionState(
    val loading: Boolean = false,
    val loaded: Boolean = false,
    val error: String? = null,
    val catalog: Catalog? = null,
)
