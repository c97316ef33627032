/*
 * Translates remote-control key events on the guide grid into view-model calls and returns whether
 * each event was consumed. OK-type keys are tracked across down and up through okHeld. A first
 * press arms it, a repeat while it is still armed disarms it and toggles the favorite, and a
 * release while armed plays the selection, so a long hold never also plays. All other keys act
 * only on key-down: they move the selection, hand focus to the filter tabs, open the groups panel
 * through groupsOpen, or dial digits.
 */
package com.telvevio.tv.ui.guide

import android.view.KeyEvent
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.telvevio.tv.ui.GuideUiState
import com.telvevio.tv.ui.canCatchUp
import com.telvevio.tv.ui.GuideViewModel
import com.telvevio.tv.ui.components.ToastState
import kotlinx.coroutines.flow.update

class GuideScreenKeyHandler(
    private val guideState: GuideUiState,
    private val vm: GuideViewModel,
    private val onWatch: () -> Unit,
    private val toast: ToastState,
    private val tabFocus: FocusRequester,
    private val okHeld: MutableState<Any?>,
    private val groupsOpen: MutableState<Any?>,
) : (Any?) -> Boolean {
    override fun invoke(value: Any?): Boolean = run {
            val k = (value as androidx.compose.ui.input.key.KeyEvent).nativeKeyEvent
            val keyCode = k.keyCode
            val vm = vm
            val onWatch = onWatch
            val toast = toast
            val guideState = guideState
            when {
                // OK / Enter: play on release, favorite on a long hold.
                keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
                    || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER -> {
                    when (k.action) {
                        KeyEvent.ACTION_DOWN -> when {
                            // The first down event arms the hold. Repeats arrive only while the
                            // key stays pressed, so the first repeat is what counts as a long
                            // hold.
                            k.repeatCount == 0 -> okHeld.value = true
                            (okHeld.value as Boolean) -> {
                                // Disarming here makes later repeats and the final release do
                                // nothing, so one hold toggles the favorite exactly once.
                                okHeld.value = false
                                toggleFavorite(guideState, vm, toast)
                            }
                        }
                        KeyEvent.ACTION_UP -> if (okHeld.value as Boolean) {
                            okHeld.value = false
                            val program = guideState.selected
                            // An end that is not after now means the program finished at or before
                            // the current time. For example, a program ending at 20:00 with now at
                            // 20:00 takes the catch-up path.
                            if (program != null && !program.end.isAfter(guideState.now)) {
                                // A program that has already ended is played from its start via catch-up.
                                var started = false
                                // Reads the view model's live state rather than guideState, which
                                // is the snapshot this handler was built with.
                                val current = vm._state.value
                                val row = current.rows.getOrNull(current.selectedRow)
                                if (row != null) {
                                    val selected = current.selected
                                    // If the row is missing, nothing is selected or canCatchUp
                                    // refuses, started stays false and the toast is shown instead
                                    // of opening the player.
                                    if (selected != null && canCatchUp(row, selected, current.now)) {
                                        // Cancels any pending preview job and marks the selected
                                        // row as the playing row before asking watchFrom to start
                                        // at the program's beginning.
                                        vm.previewJob?.cancel()
                                        vm._state.update { it.copy(playingRow = current.selectedRow) }
                                        started = vm.watchFrom(selected.start)
                                    }
                                }
                                if (started) onWatch() else toast.show("Catch-up isn't available on this channel")
                            } else {
                                // Programs still airing, or no selection at all, take the normal
                                // fullscreen path.
                                vm.prepareFullscreen()
                                onWatch()
                            }
                        }
                    }
                    // OK keys are consumed for every action, including releases that were never
                    // armed.
                    true
                }
                // From here on only key-down events are handled. Key-up and other actions for
                // non-OK keys are passed on unconsumed.
                k.action != KeyEvent.ACTION_DOWN -> false
                // Up off the first row hands focus to the filter tabs.
                keyCode == KeyEvent.KEYCODE_DPAD_UP -> {
                    if (guideState.selectedRow == 0) { tabFocus.requestFocus() } else vm.moveVertical(-1); true
                }
                keyCode == KeyEvent.KEYCODE_DPAD_DOWN -> { vm.moveVertical(1); true }
                // Left on the leftmost slot opens the groups panel.
                keyCode == KeyEvent.KEYCODE_DPAD_LEFT -> {
                    // moveHorizontal returns false when the selection cannot move left. Requiring
                    // repeatCount 0 means holding Left to scroll back never opens the panel; only
                    // a fresh press at the left edge does.
                    if (!vm.moveHorizontal(-1) && k.repeatCount == 0) { groupsOpen.value = true }
                    true
                }
                keyCode == KeyEvent.KEYCODE_DPAD_RIGHT -> { vm.moveHorizontal(1); true }
                // Channel and page keys jump the grid five rows.
                keyCode == KeyEvent.KEYCODE_CHANNEL_UP || keyCode == KeyEvent.KEYCODE_PAGE_UP -> { vm.moveVertical(-5); true }
                keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN || keyCode == KeyEvent.KEYCODE_PAGE_DOWN -> { vm.moveVertical(5); true }
                // Play/pause goes straight into fullscreen.
                keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> { vm.prepareFullscreen(); onWatch(); true }
                // Menu or the red key toggles the favorite; digits dial a channel.
                keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_PROG_RED -> { toggleFavorite(guideState, vm, toast); true }
                // KEYCODE_0 through KEYCODE_9 are consecutive, so subtracting KEYCODE_0 gives the
                // digit; for example, KEYCODE_7 yields 7.
                keyCode in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> { vm.digit(keyCode - KeyEvent.KEYCODE_0, false); true }
                else -> false
            }
        }
}
