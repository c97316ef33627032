package com.telvevio.tv.premium

import androidx.compose.runtime.MutableState

import com.telvevio.tv.ui.components.ToastState

/**
 * Runs one premium action, shows its result,
 * and closes the entry panel on success.
 */
private suspend fun performLicenseAction(
    action: suspend () -> LicenseResult,
    toast: ToastState,
    success: String,
    entering: MutableState<Boolean>,
    error: MutableState<String?>,
    busy: MutableState<Busy?>,
) {
    // Only an Ok result closes the entry panel; an Error keeps it open and shows its message.
    when (val r = action()) {
        is LicenseResult.Ok -> { toast.show(success); entering.value = false }
        is LicenseResult.Error -> error.value = r.message
    }
    // Cleared after either outcome so the busy state never sticks; an exception from the action
    // skips this line.
    busy.value = null
}
