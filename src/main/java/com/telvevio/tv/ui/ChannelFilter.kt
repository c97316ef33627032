/*
 * A closed set of channel filters, each with a display label; a group filter shows its own name.
 */
package com.telvevio.tv.ui

/** The active channel filter. */
sealed interface ChannelFilter {
    val label: String

    data object All : ChannelFilter {
        override val label = "All channels"
    }

    data object Favorites : ChannelFilter {
        override val label = "Favorites"
    }

    data class Group(val name: String) : ChannelFilter {
        override val label = name
    }
}
