/*
 * Replays one of three composables from stored fields, chosen by classId: 0 is PremiumNagDialog, 1
 * is PlayerScreen, and any other value is ResumeCard. Each public constructor fixes which fields
 * hold which values, and invoke casts them back. The changed value is stored but not read by
 * invoke.
 */
package com.telvevio.tv.premium

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.telvevio.tv.data.ResumeEntry
import com.telvevio.tv.playback.PlaybackState
import com.telvevio.tv.ui.GuideUiState
import com.telvevio.tv.ui.GuideViewModel
import com.telvevio.tv.ui.vod.ResumeCard
import com.telvevio.tv.ui.player.PlayerScreen

/**
 * Restart lambda shared by several composables; [classId] selects which one is re-invoked
 * with the captured arguments.
 */
class FourArgumentContent private constructor(
    private val classId: Int,
    private val target: Any?,
    private val action: () -> Unit,
    private val second: Any?,
    private val third: Any?,
    private val changed: Int,
) {

    /**
     * PlayerScreen case: classId is always 1, goLive is stored as action, and state and playback
     * go into second and third.
     */
    constructor(
        model: GuideViewModel,
        state: GuideUiState,
        playback: PlaybackState,
        goLive: () -> Unit,
        changed: Int,
    ) : this(1, model, goLive, state, playback, changed)

    /**
     * Dialog and resume-card case: second must be a callback; for classId 0 third is also a
     * callback, otherwise third is a Modifier.
     */
    constructor(
        target: Any?,
        action: () -> Unit,
        second: () -> Unit,
        third: Any?,
        changed: Int,
        classId: Int,
    ) : this(classId, target, action, second, third, changed)

    @Suppress("UNCHECKED_CAST")
    @Composable
    operator fun invoke() {
        // Casts succeed only when classId matches the layout of the constructor that built the
        // object; otherwise composition throws ClassCastException.
        when (classId) {
            0 -> PremiumNagDialog(
                target as PremiumState,
                action,
                second as () -> Unit,
                third as () -> Unit,
            )
            1 -> PlayerScreen(
                target as GuideViewModel,
                second as GuideUiState,
                third as PlaybackState,
                action,
            )
            else -> ResumeCard(
                target as ResumeEntry,
                action,
                second as () -> Unit,
                third as Modifier,
            )
        }
    }
}
