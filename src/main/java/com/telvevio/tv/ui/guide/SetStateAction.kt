/*
 * One-argument callback that stores a value derived from its input into a shared MutableState,
 * chosen by classId. Branches 0, 3 and the fallback store FocusState.hasFocus, and branch 2 stores
 * isFocused. Branches 4 to 8 store the input as a String, and branch 1 stores true once an image
 * load reports success.
 */
package com.telvevio.tv.ui.guide

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState
import coil3.compose.AsyncImagePainter

class SetStateAction(
    private val classId: Int,
    private val state: MutableState<Any?>,
) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = when (classId) {
        0 -> {
            val value = value as FocusState
            // hasFocus is true when this node or any of its children holds focus. isFocused, used
            // in branch 2, is true only for the node itself.
            state.value = value.hasFocus
            Unit
        }
        1 -> {
            // Any other painter state fails this cast, so this branch expects to be called only
            // with Success.
            value as AsyncImagePainter.State.Success
            state.value = true
            Unit
        }
        2 -> {
            val value = value as FocusState
            state.value = value.isFocused
            Unit
        }
        3 -> {
            val value = value as FocusState
            state.value = value.hasFocus
            Unit
        }
        4 -> {
            state.value = value as String
            Unit
        }
        5 -> {
            state.value = value as String
            Unit
        }
        6 -> {
            state.value = value as String
            Unit
        }
        7 -> {
            state.value = value as String
            Unit
        }
        8 -> {
            state.value = value as String
            Unit
        }
        else -> {
            val value = value as FocusState
            state.value = value.hasFocus
            Unit
        }
    }
}
