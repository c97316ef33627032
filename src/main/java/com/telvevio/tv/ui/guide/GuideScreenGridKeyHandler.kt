/*
 * Key handler that moves focus down into the guide grid. A D-pad Down key-down while the grid is
 * shown requests grid focus and returns true to consume the event. Every other event returns
 * false.
 */
package com.telvevio.tv.ui.guide

import android.view.KeyEvent
import androidx.compose.ui.focus.FocusRequester

class GuideScreenGridKeyHandler(
    private val showGrid: Boolean,
    private val gridFocus: FocusRequester,
) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = run {
                val keyEvent = (value as androidx.compose.ui.input.key.KeyEvent).nativeKeyEvent
        if (showGrid && keyEvent.action == KeyEvent.ACTION_DOWN && keyEvent.keyCode == KeyEvent.KEYCODE_DPAD_DOWN) { gridFocus.requestFocus(); true } else false
            }
}
