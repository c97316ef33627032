package com.telvevio.tv.data

/**
 * categories is built separately from the channel list; epgUrlHint is null when the header has no
 * usable guide URL.
 */
data class LiveChannels(
    val channels: List<Channel>,
    val categories: List<String>,
    val epgUrlHint: String? = null,  // url-tvg from the #EXTM3U header
    val sortWithinByNumber: Boolean,
)
