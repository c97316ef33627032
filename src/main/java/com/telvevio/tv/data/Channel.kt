package com.telvevio.tv.data

/** One live channel. */
data class Channel(
    val id: String,
    val number: Int,
    val name: String,
    val logoUrl: String?,
    val group: String?,
    val streamUrl: String,
    /** Position within the playlist. */
    val order: Int,
    /** Catch-up support, if any. */
    val catchup: Catchup?,
)

/** The channel's group, or "Other" when it has none. */
val Channel.categoryName: String get() = group ?: "Other"
