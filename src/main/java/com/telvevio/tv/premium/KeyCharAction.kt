/*
 * Appends the character to the state text only while that text is under 12 characters.
 */
package com.telvevio.tv.premium

import androidx.compose.runtime.MutableState

class KeyCharAction(
    val c: Char,
    val state: MutableState<String>,
) : () -> Unit {

    override fun invoke() {
        if (state.value.length < 12) {
            state.value = state.value + c
        }
    }
}
