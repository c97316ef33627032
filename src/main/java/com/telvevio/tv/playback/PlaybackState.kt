package com.telvevio.tv.playback

/**
 * Observable playback status exposed by [PlaybackManager].
 */
data class PlaybackState(
    val buffering: Boolean = false,
    val error: String? = null,
    val isPlaying: Boolean = false,
    val ended: Boolean = false
)
