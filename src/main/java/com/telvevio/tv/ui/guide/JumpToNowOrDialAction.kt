/*
 * Zero-argument action with two behaviours chosen by classId. In branch 0, when flag is set, the
 * guide selection jumps to the program airing now on the current row; otherwise it only requests
 * focus from holder. Any other id submits the dialed digits through the go callback once exactly
 * 12 digits are present and flag is false.
 */
package com.telvevio.tv.ui.guide

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.telvevio.tv.ui.GuideViewModel
import com.telvevio.tv.ui.floor30
import kotlinx.coroutines.flow.update

class JumpToNowOrDialAction(
    private val classId: Int,
    private val payload: Any?,
    private val holder: Any?,
    private val flag: Boolean,
) : () -> Any? {
    override fun invoke(): Any? = when (classId) {
        0 -> {
            val focus = holder as FocusRequester
            val jumpToNow = flag
            if (jumpToNow) {
                val payload = payload as GuideViewModel
                // Select the program airing now on the current row and align the time window to it.
                payload._state.update {
                    // The window start is floor30 of now. The program index falls back to 0 when
                    // the selected row is missing or indexAt returns null.
                    val windowStart = floor30(it.now)
                    val row = it.rows.getOrNull(it.selectedRow)
                    it.copy(selectedProgram = row?.indexAt(it.now) ?: 0, windowStart = windowStart)
                }
            } else {
                // runCatching absorbs the exception requestFocus throws when the requester is not
                // attached.
                runCatching { focus.requestFocus() }
            }
            Unit
        }
        else -> {
            val digits = holder as MutableState<String>
            val go = payload as (String) -> Unit
            val typing = flag
            // Any length other than 12, or flag still set, leaves the digits untouched and calls
            // nothing.
            if (digits.value.length == 12 && !typing) go(digits.value)
            Unit
        }
    }
}
