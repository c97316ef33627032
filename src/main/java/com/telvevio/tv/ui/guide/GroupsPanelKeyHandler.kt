/*
 * A D-pad right key-down calls onClose; every other event, including that key's key-up, returns
 * false so it passes on to other handlers.
 */
package com.telvevio.tv.ui.guide

import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type

class GroupsPanelKeyHandler(
    private val onClose: () -> Unit,
) : (KeyEvent) -> Boolean {

    override fun invoke(e: KeyEvent): Boolean {
        val keyEvent = e.nativeKeyEvent
        // D-pad right closes the panel and consumes the event
        return if (e.type == KeyEventType.KeyDown && keyEvent.keyCode == android.view.KeyEvent.KEYCODE_DPAD_RIGHT) {
            onClose()
            true
        } else {
            false
        }
    }
}
