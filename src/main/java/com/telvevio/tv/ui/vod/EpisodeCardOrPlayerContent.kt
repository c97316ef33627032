/*
 * Holds the arguments for either an episode card or the VOD player screen in untyped slots and
 * replays the matching composable on invoke. Each public constructor fixes the classId, 0 for the
 * card and 1 for the player, and invoke casts every slot back to the type that constructor stored.
 */
package com.telvevio.tv.ui.vod

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.telvevio.tv.data.Episode
import com.telvevio.tv.ui.TimeFormat
import java.time.Instant

/**
 * The fourth slot is typed () -> Unit, so the player constructor puts its sixth argument there and
 * shifts TimeFormat to fifth and the (Any?) -> Unit callback to sixth. invoke undoes exactly this
 * shuffle.
 */
class EpisodeCardOrPlayerContent private constructor(
    private val classId: Int,
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val fourth: () -> Unit,
    private val fifth: Any?,
    private val sixth: Any?,
) {
    /**
     * @param first Episode
     * @param second String?
     * @param third Float?
     * @param fourth () -> Unit
     * @param fifth () -> Unit
     * @param sixth Modifier
     */
    constructor(
        first: Episode,
        second: String?,
        third: Float?,
        fourth: () -> Unit,
        fifth: () -> Unit,
        sixth: Modifier,
    ) : this(
        0,
        first,
        second,
        third,
        fourth,
        fifth,
        sixth,
    )

    /**
     * @param first PlayRequest
     * @param second VodViewModel
     * @param third Instant
     * @param fourth TimeFormat
     * @param fifth (Any?) -> Unit
     * @param sixth () -> Unit
     */
    constructor(
        first: PlayRequest,
        second: VodViewModel,
        third: Instant,
        fourth: TimeFormat,
        fifth: (Any?) -> Unit,
        sixth: () -> Unit,
    ) : this(
        1,
        first,
        second,
        third,
        sixth,
        fourth,
        fifth,
    )

    @Suppress("UNCHECKED_CAST")
    @Composable
    operator fun invoke() {
        // Any classId other than 0 takes the player branch. A slot holding the wrong type fails at
        // its cast rather than at construction.
        when (classId) {
            0 -> EpisodeCard(
                first as Episode,
                second as String?,
                third as Float?,
                fourth,
                fifth as () -> Unit,
                sixth as Modifier,
            )

            else -> VodPlayerScreen(
                first as PlayRequest,
                second as VodViewModel,
                third as Instant,
                fifth as TimeFormat,
                sixth as (Any?) -> Unit,
                fourth,
            )
        }
    }
}
