package com.telvevio.tv.premium

import androidx.compose.runtime.MutableState

/**
 * Resets a pair of states: entering becomes true only for classId 1, otherwise false, and error is
 * always cleared to null.
 */
class KeyEntryToggle(
    val entering: MutableState<Any?>,
    val error: MutableState<Any?>,
    val classId: Int,
) : () -> Unit {

    override fun invoke() {
        // Both states are written on every call, so any earlier error is cleared even when entry
        // stays closed.
        when (classId) {
            0 -> {
                entering.value = false
                error.value = null
                Unit
            }
            1 -> {
                entering.value = true
                error.value = null
                Unit
            }
            else -> {
                entering.value = false
                error.value = null
                Unit
            }
        }
    }
}
