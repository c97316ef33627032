package com.telvevio.tv.ui.components

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.setValue

/**
 * The brief status toast.
 *
 * The message and a `token` that bumps on *every* show, so showing the same message string
 * twice in a row still counts as a new toast.
 *
 * A single toast slot: the newest message replaces the current one.
 */
@Stable
class ToastState {
    /**
     * neverEqualPolicy treats every assignment as a change, even to an equal string.
     */
    var message by mutableStateOf<String?>(null, neverEqualPolicy())
    var token by mutableIntStateOf(0)
        private set

    fun show(text: String) {
        message = text
        // The token changes on every call, so effects keyed on it restart the timer for a repeated
        // message.
        token++
    }
}
