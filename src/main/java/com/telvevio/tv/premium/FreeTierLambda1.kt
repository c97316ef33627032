package com.telvevio.tv.premium

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import com.telvevio.tv.data.ResumeEntry
import com.telvevio.tv.playback.PlaybackState
import com.telvevio.tv.ui.GuideUiState
import com.telvevio.tv.ui.GuideViewModel
import com.telvevio.tv.ui.guide.ResumeCard
import com.telvevio.tv.ui.player.PlayerScreen

/**
 * Restart lambda shared by several composables; [classId] selects which one is re-invoked
 * with the captured arguments.
 */
class FreeTierLambda1 private constructor(
    private val classId: Int,
    private val target: Any?,
    private val action: () -> Unit,
    private val second: Any?,
    private val third: Any?,
    private val changed: Int,
) : Function2<Any?, Any?, Unit> {

    /**
     * Routes to the PlayerScreen branch; arguments are reordered so goLive lands in action and
     * state and playback in second and third, matching the casts in branch 1.
     */
    constructor(
        model: GuideViewModel,
        state: GuideUiState,
        playback: PlaybackState,
        goLive: () -> Unit,
        changed: Int,
    ) : this(1, model, goLive, state, playback, changed)

    /**
     * General form used by the other branches; classId is taken as given, so any value other than
     * 0 or 1 falls through to ResumeCard.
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
    override fun invoke(p1: Any?, p2: Any?) {
        // p2 is the composer's own changed bitmask and is ignored; the flags captured at
        // construction are used instead.
        val composer = p1 as Composer
        p2 as Int
        // Or-ing in 1 sets the force-recompose bit, so the restarted composable runs even if its
        // arguments look unchanged.
        val flags = updateChangedFlags(changed or 1)
        when (classId) {
            0 -> PremiumNagDialog(
                target as PremiumState,
                action,
                second as () -> Unit,
                third as () -> Unit,
                composer,
                flags,
            )
            // The casts here only succeed for the argument order written by the first constructor;
            // a mismatched classId fails at recomposition with ClassCastException.
            1 -> PlayerScreen(
                target as GuideViewModel,
                second as GuideUiState,
                third as PlaybackState,
                action,
                composer,
                flags,
            )
            else -> ResumeCard(
                target as ResumeEntry,
                action,
                second as () -> Unit,
                third as Modifier,
                composer,
                flags,
            )
        }
    }
}
