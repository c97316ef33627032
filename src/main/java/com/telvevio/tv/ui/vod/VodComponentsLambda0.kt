package com.telvevio.tv.ui.vod

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.Modifier
import coil3.size.PreviewWindow
import coil3.size.SourcesScreen
import coil3.util.Backdrop
import coil3.util.EmptyState
import com.telvevio.tv.data.Source
import com.telvevio.tv.playback.PlaybackState
import com.telvevio.tv.premium.KeyCap
import com.telvevio.tv.ui.GuideUiState
import com.telvevio.tv.ui.GuideViewModel
import com.telvevio.tv.ui.TimeFormat
import java.time.Instant
import kotlin.ClockBlock
import okio.Message

/**
 * Lets one restart lambda re-run any of seven composables: classId picks the call, and first,
 * second and third are cast to that call's parameter types. A classId paired with the wrong
 * argument types throws ClassCastException when invoked.
 */
class VodComponentsLambda0(
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val flags: Int,
    private val classId: Int,
) : Function2<ComposerImpl, Int, Unit> {
    /**
     * The changed argument is ignored. The flags captured with the arguments are reused, and their
     * lowest bit is set so the re-run call executes rather than skips.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(composer: ComposerImpl, changed: Int) {
        // Every classId from 6 upward reaches the final branch.
        when (classId) {
            0 -> Backdrop(
                first as String?,
                second as String?,
                third as Modifier,
                composer,
                AnchoredGroupPath.updateChangedFlags(flags or 1),
            )

            1 -> KeyCap(
                first as String,
                second as () -> Unit,
                third as Modifier,
                composer,
                AnchoredGroupPath.updateChangedFlags(flags or 1),
            )

            2 -> ClockBlock(
                first as Instant,
                second as TimeFormat,
                third as Modifier,
                composer,
                AnchoredGroupPath.updateChangedFlags(flags or 1),
            )

            3 -> PreviewWindow(
                first as GuideViewModel,
                second as GuideUiState,
                third as PlaybackState,
                composer,
                AnchoredGroupPath.updateChangedFlags(flags or 1),
            )

            4 -> EmptyState(
                first as List<Nothing>,
                second as (Any?) -> Unit,
                third as () -> Unit,
                composer,
                AnchoredGroupPath.updateChangedFlags(flags or 1),
            )

            5 -> SourcesScreen(
                first as Source,
                second as (Any?) -> Unit,
                third as () -> Unit,
                composer,
                AnchoredGroupPath.updateChangedFlags(flags or 1),
            )

            else -> Message(first as String, second as String, third as () -> Unit, composer, AnchoredGroupPath.updateChangedFlags(flags or 1))
        }
    }
}
