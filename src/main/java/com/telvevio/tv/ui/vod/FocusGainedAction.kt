package com.telvevio.tv.ui.vod

import androidx.compose.ui.focus.FocusState

/** Focus listener that runs [onFocused] whenever the element gains focus. */
internal class FocusGainedAction(
    private val onFocused: Function0<*>,
    private val classId: Int,
) : Function1<Any?, Any?> {
    /**
     * The parameter is Any? because this class implements Function1<Any?, Any?>, not a typed focus
     * callback.
     */
    override fun invoke(state: Any?): Any? {
        // The cast fails for any other state type; the listener expects a FocusState.
        val impl = state as FocusState
        when (classId) {
            0 -> {
                // Fires only while focused. Every focus-state change that leaves the element
                // focused runs onFocused again, not just the first gain.
                if (impl.isFocused) {
                    onFocused.invoke()
                }
            }
            else -> {
                if (impl.isFocused) {
                    onFocused.invoke()
                }
            }
        }
        // Unit is returned only to meet the Function1<Any?, Any?> contract; callers get nothing
        // else back.
        return Unit
    }
}
