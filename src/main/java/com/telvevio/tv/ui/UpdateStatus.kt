package com.telvevio.tv.ui

/**
 * Update progress shown as a small pill.
 *
 * [stage]: short label. [fraction]: progress, or null when indeterminate. [failed]: true when the
 * last attempt failed.
 */
data class UpdateStatus(
    val stage: String,
    val fraction: Float?,
    val failed: Boolean,
)
