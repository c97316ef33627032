/*
 * Stores three untyped arguments plus a classId, and on invoke casts them back for one of seven
 * composables. Backdrop is 0, KeyCap 1, ClockBlock 2, PreviewWindow 3, EmptyState 4, SourcesScreen
 * 5, and any other id gives Message.
 */
package com.telvevio.tv.ui.vod

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.telvevio.tv.ui.guide.PreviewWindow
import com.telvevio.tv.ui.settings.SourcesScreen
import com.telvevio.tv.data.Source
import com.telvevio.tv.playback.PlaybackState
import com.telvevio.tv.premium.KeyCap
import com.telvevio.tv.ui.GuideUiState
import com.telvevio.tv.ui.GuideViewModel
import com.telvevio.tv.ui.TimeFormat
import com.telvevio.tv.ui.guide.ClockBlock
import java.time.Instant
import com.telvevio.tv.ui.components.Message

class ThreeArgumentContent(
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val classId: Int,
) {
    @Suppress("UNCHECKED_CAST")
    @Composable
    operator fun invoke() {
        // The caller must pair the classId with arguments of the matching types in the matching
        // order, because a mismatch fails only at these casts.
        when (classId) {
            0 -> Backdrop(
                first as String?,
                second as String?,
                third as Modifier,
            )

            1 -> KeyCap(
                first as String,
                second as () -> Unit,
                third as Modifier,
            )

            2 -> ClockBlock(
                first as Instant,
                second as TimeFormat,
                third as Modifier,
            )

            3 -> PreviewWindow(
                first as GuideViewModel,
                second as GuideUiState,
                third as PlaybackState,
            )

            // The element type of List<Nothing> is not checked at runtime, so any List passes this
            // cast.
            4 -> EmptyState(
                first as List<Nothing>,
                second as (Any?) -> Unit,
                third as () -> Unit,
            )

            5 -> SourcesScreen(
                first as Source,
                second as (Any?) -> Unit,
                third as () -> Unit,
            )

            else -> Message(first as String, second as String, third as () -> Unit)
        }
    }
}
